/*
 * Defines the pages table used from schema version 4 on: an integer _id, a required date and an
 * optional backgroundid that references backgrounds. migrateToVersion4 fills it from version 3 by
 * copying _id and date and renaming background_id.
 */
package com.syrato.diary.schema;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;
import app.cache.schema.UniqueConstraint;

public final class PagesTable extends TableDefinition {

    private static final String DATE_COL = "date";

    @Override
    public Column[] getColumns() {
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column(DATE_COL, ColumnType.INTEGER, ColumnConstraint.notNull()),
                new Column("backgroundid", ColumnType.INTEGER,
                        ColumnConstraint.references("backgrounds"))
        };
    }

    @Override
    public UniqueConstraint getUniqueConstraint() {
        // A date may belong to only one page.
        return UniqueConstraint.unique(new String[]{DATE_COL});
    }

    @Override
    public String getTableName() {
        return "pages";
    }
}
