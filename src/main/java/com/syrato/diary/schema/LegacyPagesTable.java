package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

/**
 * Pages schema of versions 1 and 2; background holds the numeric prefix of a background file name,
 * not a row id.
 */
@Deprecated
class LegacyPagesTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        ColumnType columnType = ColumnType.INTEGER;
        return new Column[]{
                new Column(BaseColumns._ID, columnType, ColumnConstraint.primaryKey()),
                new Column("date", columnType, ColumnConstraint.notNull()),
                new Column("background", columnType),
        };
    }

    @Override
    public String getTableName() {
        return "pages";
    }
}
