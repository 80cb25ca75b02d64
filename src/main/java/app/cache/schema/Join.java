/*
 * Renders a join clause of the form "left KEYWORD right ON (a = b)". A prefix join lets such
 * clauses chain, so that several tables are joined in one text.
 */
package app.cache.schema;

public class Join {
	private final Join prefix;
	private final ColumnReference left;
	private final ColumnReference right;
	private final String keyword;

	public Join(String keyword, Join prefix, ColumnReference left, ColumnReference right) {
		this.keyword = keyword;
		this.prefix = prefix;
		this.left = left;
		this.right = right;
	}

	public Join(String keyword, ColumnReference left, ColumnReference right) {
		this(keyword, null, left, right);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();

		// With a prefix, the prefix's whole text replaces the left table. For example, a prefix of
		// "a JOIN b ON (a.id = b.a_id)" followed by a join to c gives "... JOIN c ON (b.id =
		// c.b_id)".
		builder.append((prefix != null) ? prefix.toString() : left.getTable());
		builder.append(' ').append(keyword).append(' ');
		builder.append(right.getTable()).append(" ON (");
		builder.append(left.toString()).append(" = ").append(right.toString());
		builder.append(')');

		return builder.toString();
	}
}
