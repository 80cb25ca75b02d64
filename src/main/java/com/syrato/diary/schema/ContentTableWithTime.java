/*
 * Defines the version 2 content table created by migrateContentTimeZones, keeping the table name
 * of LegacyContentTable. Its columns match version 1 in name and order, so INSERT ... SELECT * can
 * copy rows by position, and time becomes BIGINT to hold milliseconds.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;

@Deprecated
class ContentTableWithTime extends LegacyContentTable {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("page_id", ColumnType.INTEGER, ColumnConstraint.references("pages")),
                new Column("type", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("time", ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column("extra_data", ColumnType.INTEGER, ColumnConstraint.notNull()),
        };
    }
}
