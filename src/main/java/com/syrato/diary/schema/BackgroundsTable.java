/*
 * Defines the backgrounds table used from schema version 4 on: an integer _id, a required name and
 * a required predefined flag. DiaryDatabase builds it in onCreate and in migrateToVersion4, which
 * copies these three columns from the version 3 table.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;
import app.cache.schema.UniqueConstraint;

public final class BackgroundsTable extends TableDefinition {

    private static final String NAME_COL = "name";

    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column(NAME_COL, ColumnType.TEXT, ColumnConstraint.notNull()),
                new Column("predefined", ColumnType.INTEGER,
                        ColumnConstraint.notNull())
        };
    }

    @Override
    public UniqueConstraint getUniqueConstraint() {
        // Names must be unique, and migrateToVersion4 also uses each name as the background's file
        // name.
        return UniqueConstraint.unique(new String[]{NAME_COL});
    }

    @Override
    public String getTableName() {
        return "backgrounds";
    }
}
