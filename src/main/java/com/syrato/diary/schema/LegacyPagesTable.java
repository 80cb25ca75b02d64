/*
 * Defines the pages table for versions 1 and 2, whose nullable background holds a background index
 * that migrateToVersion3 maps to a backgrounds row id. PagesTableWithModificationTime inherits its
 * table name.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

@Deprecated
class LegacyPagesTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("date", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("background", ColumnType.INTEGER),
        };
    }

    @Override
    public String getTableName() {
        return "pages";
    }
}
