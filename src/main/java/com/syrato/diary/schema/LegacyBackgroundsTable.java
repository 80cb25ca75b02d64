/*
 * Defines the version 3 backgrounds table that migrateToVersion3 fills from BackgroundManager's
 * list. Its nullable sync_id is dropped when migrateToVersion4 copies only _id, name and
 * predefined into BackgroundsTable.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

@Deprecated
final class LegacyBackgroundsTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("name", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("predefined", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("sync_id", ColumnType.TEXT)
        };
    }

    @Override
    public String getTableName() {
        return "backgrounds";
    }
}
