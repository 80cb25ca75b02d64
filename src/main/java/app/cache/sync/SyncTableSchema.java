/*
 * Describes the "sync" table: the base columns, plus parent_id for the parent node and a unique
 * content_table/content_id pair that points at a content row.
 */
package app.cache.sync;

import app.cache.schema.Column;
import app.cache.schema.ColumnType;
import app.cache.schema.UniqueConstraint;

import java.util.Arrays;

public class SyncTableSchema extends BaseTableSchema {

  @Override
  public Column[] getColumns() {
    Column[] columns = super.getColumns();
    int oldNum = columns.length;
    // The base array of four grows to seven, and the post-increments fill slots 4, 5 and 6.
    columns = Arrays.copyOf(columns, oldNum + 3);
    columns[oldNum++] = new Column("parent_id", ColumnType.INTEGER);
    columns[oldNum++] = new Column("content_table", ColumnType.TEXT);
    columns[oldNum++] = new Column("content_id", ColumnType.INTEGER);
    return columns;
  }

  @Override
  public UniqueConstraint getUniqueConstraint() {
    return UniqueConstraint.unique(
        new String[]{"content_table", "content_id"});
  }

  @Override
  public String getTableName() {
    return "sync";
  }

}
