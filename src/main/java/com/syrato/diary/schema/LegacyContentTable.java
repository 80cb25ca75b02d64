/*
 * Defines the version 1 content table and supplies the content table name that
 * ContentTableWithTime and ContentTableWithSyncId inherit. Its time column is an INTEGER holding a
 * compact time of day, which migrateContentTimeZones converts to milliseconds on the day before
 * the migration.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

@Deprecated
class LegacyContentTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("page_id", ColumnType.INTEGER, ColumnConstraint.references("pages")),
                new Column("type", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("time", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("extra_data", ColumnType.INTEGER, ColumnConstraint.notNull())
        };
    }

    @Override
    public String getTableName() {
        return "content";
    }
}
