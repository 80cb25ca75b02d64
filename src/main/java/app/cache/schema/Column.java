/*
 * Renders one column definition for a CREATE TABLE statement as its name, type and constraints,
 * separated by spaces.
 */
package app.cache.schema;

public class Column {
	private final String name;
	private final ColumnType type;
	private ColumnConstraint[] constraints = {};

	public Column(String name, ColumnType type) {
		this.name = name;
		this.type = type;
	}

	public Column(String name, ColumnType type, ColumnConstraint... constraints) {
		this(name, type);
		this.constraints = constraints;
	}

	/**
	 * Example: a column "id" of type INTEGER with primaryKey() gives "id INTEGER PRIMARY KEY".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		builder.append(' ').append(type.toString());
		// Each constraint follows the type; null ones are not written.
		for (ColumnConstraint constraint : constraints) {
			if (constraint != null) {
				builder.append(' ').append(constraint.toString());
			}
		}
		return builder.toString();
	}
}
