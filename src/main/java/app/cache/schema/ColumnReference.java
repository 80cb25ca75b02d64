/*
 * Names a column with optional table and schema qualifiers, parsed from and printed as
 * dot-separated text. Equality compares all three parts. hashCode throws
 * UnsupportedOperationException, so instances cannot serve as hash keys.
 */
package app.cache.schema;

import app.cache.check.Objects2;

public class ColumnReference {
	private final String column;
	private String schema;
	private String table;

	public ColumnReference(String column) {
		this.column = column;
	}

	public ColumnReference(String table, String column) {
		this(column);
		this.table = table;
	}

	public ColumnReference(String schema, String table, String column) {
		this(table, column);
		this.schema = schema;
	}

	/**
	 * Tokens fill in from the right: "id" sets only the column, "nodes.id" adds the table, and
	 * "main.nodes.id" adds the schema. Four or more tokens throw.
	 */
	public static ColumnReference parse(String names) {
		String[] tokens = names.split("\\.");
		switch (tokens.length) {
		case 1:
			return new ColumnReference(tokens[0]);
		case 2:
			return new ColumnReference(tokens[0], tokens[1]);
		case 3:
			return new ColumnReference(tokens[0], tokens[1], tokens[2]);
		default:
			throw new RuntimeException("Too many tokens: " + tokens.length);
		}
	}
	
	/**
	 * Null when the reference was built from a bare column name.
	 */
	public final String getTable() {
		return table;
	}
	
	public boolean equals(Object other) {
		if (other instanceof ColumnReference) {
			ColumnReference otherRef = (ColumnReference) other;
			return Objects2.equal(schema, otherRef.schema) && Objects2.equal(table, otherRef.table) && Objects2.equal(column, otherRef.column);
		}
		
		return false;
	}
	
	public int hashCode() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Absent qualifiers are skipped, so for parsed input this reproduces the dotted text.
	 */
	public String toString() {
		if (schema == null && table == null)
			return column;

		StringBuilder builder = new StringBuilder();

		if (schema != null)
			builder.append(schema).append('.');
		if (table != null)
			builder.append(table).append('.');
		builder.append(column);

		return builder.toString();
	}

}
