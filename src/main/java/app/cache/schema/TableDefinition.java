/*
 * Describes a table by its name and columns; a unique constraint is optional and absent by
 * default.
 */
package app.cache.schema;

public abstract class TableDefinition {
	public abstract String getTableName();

	public abstract Column[] getColumns();

	/**
	 *
	 * @return may return null
	 */
	public UniqueConstraint getUniqueConstraint() {
		return null;
	}
}
