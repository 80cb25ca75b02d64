/*
 * Builds column constraint clauses as fixed SQL text: NOT NULL, PRIMARY KEY, or a REFERENCES
 * clause with an optional column list and ON DELETE / ON UPDATE actions. The text is built once in
 * the factory and returned as is by toString.
 */
package app.cache.schema;

import app.cache.check.Preconditions;

public class ColumnConstraint {
	private final String definition;

	private ColumnConstraint(String definition) {
		this.definition = definition;
	}

	public static ColumnConstraint references(String table) {
		return referencesWithActions(table, null, null, null);
	}

	/**
	 * A null column list or action leaves that part out. For example, table "nodes", columns
	 * {"id"}, onDelete CASCADE and onUpdate null give "REFERENCES nodes (id) ON DELETE CASCADE".
	 */
	public static ColumnConstraint referencesWithActions(String table, String[] columns, ForeignKeyAction onDelete,
			ForeignKeyAction onUpdate) {
		StringBuilder builder = new StringBuilder("REFERENCES");
		builder.append(' ').append(table);

		if (columns != null) {
			builder.append(" (");
			for (int i = 0; i < columns.length; i++) {
				if (i > 0)
					builder.append(", ");
				builder.append(columns[i]);
			}
			builder.append(")");
		}

		if (onDelete != null) {
			builder.append(" ON DELETE ").append(onDelete);
		}

		if (onUpdate != null) {
			builder.append(" ON UPDATE ").append(onUpdate);
		}

		return new ColumnConstraint(builder.toString());
	}

	public static ColumnConstraint notNull() {
		return new ColumnConstraint("NOT NULL");
	}

	public static ColumnConstraint primaryKey() {
		return new ColumnConstraint("PRIMARY KEY");
	}

	public String toString() {
		return definition;
	}

	public enum ForeignKeyAction {
		NO_ACTION, RESTRICT, SET_NULL, SET_DEFAULT, CASCADE;

		/**
		 * Turns the constant into SQL keywords, writing each underscore as a space.
		 */
		public String toString() {
			switch (this) {
			case NO_ACTION:
				return "NO ACTION";
			case RESTRICT:
				return "RESTRICT";
			case SET_NULL:
				return "SET NULL";
			case SET_DEFAULT:
				return "SET DEFAULT";
			case CASCADE:
				return "CASCADE";
			default:
				Preconditions.unreachable();
				return null;
			}
		}
	}
}
