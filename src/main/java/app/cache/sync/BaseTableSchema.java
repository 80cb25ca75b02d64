/*
 * Defines the four columns shared by tables built on this schema: an integer _id primary key plus
 * non-null name, timestamp and deleted columns. Subclasses extend the returned array.
 */
package app.cache.sync;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

public abstract class BaseTableSchema extends TableDefinition {

  @Override
  public Column[] getColumns() {
    return new Column[]{
        new Column("_id", ColumnType.INTEGER, new ColumnConstraint[]{ColumnConstraint.primaryKey()}),
        new Column("name", ColumnType.TEXT, new ColumnConstraint[]{ColumnConstraint.notNull()}),
        new Column("timestamp", ColumnType.BIGINT, new ColumnConstraint[]{ColumnConstraint.notNull()}),
        new Column("deleted", ColumnType.TINYINT, new ColumnConstraint[]{ColumnConstraint.notNull()})};
  }
}
