/*
 * Builds a table-level UNIQUE clause listing its columns, so {"parent", "name"} gives "UNIQUE
 * (parent, name)". At least one column is required.
 */
package app.cache.schema;

public class UniqueConstraint {
	private final String definition;

	private UniqueConstraint(String definition) {
		this.definition = definition;
	}

	public static UniqueConstraint unique(String[] columns) {
		StringBuilder builder = new StringBuilder("UNIQUE");

		builder.append(" (").append(columns[0]);
		for (int i = 1; i < columns.length; i++) {
			builder.append(", ").append(columns[i]);
		}
		builder.append(')');

		return new UniqueConstraint(builder.toString());
	}

	public String toString() {
		return definition;
	}
}
