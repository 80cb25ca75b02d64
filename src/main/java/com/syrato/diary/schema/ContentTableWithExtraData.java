/*
 * Defines the content table for schema versions 4 and 5, as built by migrateToVersion4. It matches
 * ContentTable plus a nullable extradata integer, whose low two bits migrateToVersion6 reads as
 * quarter turns of image rotation before creating the version 6 table without it.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

@Deprecated
public final class ContentTableWithExtraData extends TableDefinition {
    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column("pageid", ColumnType.INTEGER, ColumnConstraint.references("pages")),
                new Column("type", ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("data", ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("time", ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column("extradata", ColumnType.INTEGER),
        };
    }

    @Override
    public String getTableName() {
        return "content";
    }
}
