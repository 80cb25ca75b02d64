/*
 * Defines the content table used from schema version 6 on; createContentTable picks it for
 * versions 6 to 8 and for any number outside 1 to 8.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

public final class ContentTable extends TableDefinition {
    @Override
    public Column[] getColumns() {
        // Has no extradata column, because migrateToVersion6 moves image rotations into the
        // rotation registry instead.
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("pageid", ColumnType.INTEGER, ColumnConstraint.references("pages")),
                new Column("type", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("time", ColumnType.BIGINT, ColumnConstraint.notNull()),
        };
    }

    @Override
    public String getTableName() {
        return "content";
    }
}
