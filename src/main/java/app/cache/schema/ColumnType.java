/*
 * Lists the SQL column types a schema can use; toString gives the SQL keyword, which here matches
 * each constant's name.
 */
package app.cache.schema;

public enum ColumnType {

	/* Integer types */
	INTEGER, TINYINT, SMALLINT, BIGINT,

	/* Other types */
	BOOLEAN, TEXT, BLOB;

	public String toString() {
		switch (this) {
		case INTEGER:
			return "INTEGER";
		case TINYINT:
			return "TINYINT";
		case SMALLINT:
			return "SMALLINT";
		case BIGINT:
			return "BIGINT";
		case BOOLEAN:
			return "BOOLEAN";
		case TEXT:
			return "TEXT";
		case BLOB:
			return "BLOB";
		}

		throw new IllegalStateException("this=" + this);
	}
}
