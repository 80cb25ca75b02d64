package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

/**
 * Content schema of version 1, where time holds a packed time of day rather than milliseconds.
 */
@Deprecated
class LegacyContentTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        ColumnType columnType = ColumnType.INTEGER;
        return new Column[]{
                new Column(BaseColumns._ID, columnType, ColumnConstraint.primaryKey()),
                new Column("page_id", columnType, ColumnConstraint.references("pages")),
                new Column("type", columnType, ColumnConstraint.notNull()),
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
