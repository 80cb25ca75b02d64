/*
 * Renders a table definition as a CREATE TABLE statement: the table name, then its column
 * definitions separated by commas, then the optional unique constraint.
 */
package app.cache.schema;

public class CreateTableStatement {
	private final TableDefinition table;

	public CreateTableStatement(TableDefinition table) {
		this.table = table;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder("CREATE TABLE ");
		builder.append(table.getTableName());
		builder.append(" (");

		Column[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				builder.append(", ");
			builder.append(columns[i].toString());
		}

		// Example: columns "id INTEGER" and "name TEXT" with UNIQUE (name) give "CREATE TABLE t
		// (id INTEGER, name TEXT, UNIQUE (name));".
		UniqueConstraint uniqueConstraint = table.getUniqueConstraint();
		if (uniqueConstraint != null) {
			builder.append(", ");
			builder.append(uniqueConstraint.toString());
		}

		builder.append(");");
		return builder.toString();
	}
}
