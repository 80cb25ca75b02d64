/*
 * Defines the version 3 pages table created by migrateToVersion3, inheriting the pages table name
 * from LegacyPagesTable. background_id holds a backgrounds row id instead of an index, and
 * modification_time is set to the migration time for each copied page.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;

@Deprecated
final class PagesTableWithModificationTime extends LegacyPagesTable {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("date", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("background_id", ColumnType.INTEGER, ColumnConstraint.references("backgrounds")),
                new Column("modification_time", ColumnType.BIGINT, ColumnConstraint.notNull()),
        };
    }
}
