package app.cache.schema;

/**
 * One column definition, rendered as "name TYPE [constraint]", e.g. "id INTEGER PRIMARY KEY".
 */
public class Column {
	private final String name;
	private final ColumnType type;
	private ColumnConstraint constraint;

	public Column(String name, ColumnType type) {
		this.name = name;
		this.type = type;
	}

	public Column(String name, ColumnType type, ColumnConstraint constraint) {
		this(name, type);
		this.constraint = constraint;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		builder.append(' ').append(type.toString());
		// A column carries at most one constraint; none is written when it is null.
		if (constraint != null) {
			builder.append(' ').append(constraint.toString());
		}
		return builder.toString();
	}
}
