package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;

/**
 * Version 2 content schema; same columns and order as version 1 so INSERT ... SELECT * can copy
 * rows positionally.
 */
@Deprecated
class ContentTableWithTime extends LegacyContentTable {
    @Override
    public Column[] getColumns() {
        ColumnType columnType = ColumnType.INTEGER;
        return new Column[]{
                new Column(BaseColumns._ID, columnType, ColumnConstraint.primaryKey()),
                new Column("page_id", columnType, ColumnConstraint.references("pages")),
                new Column("type", columnType, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("time", ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column("extra_data", columnType, ColumnConstraint.notNull()),
        };
    }
}
