/*
 * Describes the errors table in which ErrorReporter queues unsent reports. It gives the table's
 * name and columns, which ErrorsDbHelper turns into a CREATE TABLE statement through
 * CreateTableStatement.
 */
package app.cache.check;

import android.provider.BaseColumns;

import app.cache.schema.Column;
import app.cache.schema.ColumnConstraint;
import app.cache.schema.ColumnType;
import app.cache.schema.TableDefinition;

final class ErrorsTable extends TableDefinition {

    /**
     * Must match the literal table name in the DROP TABLE statement in ErrorsDbHelper.onUpgrade.
     */
    public static final String NAME = "errors";

    public static final String PACKAGE_VERSION = "package_version";
    public static final String ANDROID_VERSION = "android_version";
    public static final String TIMESTAMP = "timestamp";
    public static final String MESSAGE = "message";

    @Override
    public Column[] getColumns() {
        // _ID is the primary key that sendStoredReports deletes by; timestamp and message may not
        // be null.
        return new Column[]{
                new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.primaryKey()),
                new Column(PACKAGE_VERSION, ColumnType.TEXT),
                new Column(ANDROID_VERSION, ColumnType.TEXT),
                new Column(TIMESTAMP, ColumnType.BIGINT, ColumnConstraint.notNull()),
                new Column(MESSAGE, ColumnType.TEXT, ColumnConstraint.notNull())
        };
    }

    @Override
    public String getTableName() {
        return NAME;
    }
}
