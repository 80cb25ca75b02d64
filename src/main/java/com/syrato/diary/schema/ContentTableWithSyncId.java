/*
 * Defines the version 3 content table created by migrateToVersion3. It inherits the content table
 * name through ContentTableWithTime from LegacyContentTable and replaces only the columns, adding
 * modification_time and sync_id; unlike the other versions, data may be null.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;

@Deprecated
class ContentTableWithSyncId extends ContentTableWithTime {
    @Override
    public Column[] getColumns() {
        // migrateToVersion4 keeps page_id, type, data, time and extra_data, and drops
        // modification_time and sync_id.
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("page_id", ColumnType.INTEGER, ColumnConstraint.references("pages")),
                new Column("type", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT),
                new Column("time", ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column("extra_data", ColumnType.INTEGER),
                new Column("modification_time", ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column("sync_id", ColumnType.TEXT),
        };
    }
}
