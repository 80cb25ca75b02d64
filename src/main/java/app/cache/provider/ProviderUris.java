package app.cache.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.List;

/**
 * A content provider over one SQLite database with a URI per table: content://authority/table
 * addresses the table and content://authority/table/id one row of it. Constraint failures of an
 * insert reach the caller as SQLiteConstraintException. The static helpers build and read these
 * URIs.
 */
public abstract class ProviderUris extends ContentProvider {

    private SQLiteOpenHelper openHelper;

    public static Uri tableUri(String authority, String table) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(table).build();
    }

    public static Uri itemUri(String authority, String table, long id) {
        return ContentUris.withAppendedId(tableUri(authority, table), id);
    }

    public static Uri getItemUri(String authority, String table, long id) {
        return itemUri(authority, table, id);
    }

    public static long getId(Uri uri) {
        return ContentUris.parseId(uri);
    }

    public static long parseId(Uri uri) {
        return getId(uri);
    }

    /**
     * @return the table of a table or item URI of this authority, or null when the authority or
     * the table doesn't match
     */
    public static String matchTable(String authority, String[] tables, Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Rejects other authorities, a URI with no path and deeper paths. The second segment is
        // not checked here; getId fails on a non-numeric one.
        if (!authority.equals(uri.getAuthority()) || segments.isEmpty() || segments.size() > 2
                || !Arrays.asList(tables).contains(segments.get(0))) {
            return null;
        }
        return segments.get(0);
    }

    protected abstract SQLiteOpenHelper createOpenHelper();

    protected abstract String getAuthority();

    protected abstract String[] getTableNames();

    @Override
    public boolean onCreate() {
        // The database is opened on first use, not while the application starts.
        return true;
    }

    /**
     * Provider methods can run on several threads at once, so the helper is created once under the
     * lock.
     */
    private synchronized SQLiteOpenHelper getOpenHelper() {
        if (openHelper == null) {
            openHelper = createOpenHelper();
        }
        return openHelper;
    }

    private String getTable(Uri uri) {
        String table = matchTable(getAuthority(), getTableNames(), uri);
        // Unknown URIs reach the caller as IllegalArgumentException.
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 2;
    }

    /**
     * An item URI narrows the selection to its row; the id goes in as a parameter.
     */
    private static String itemSelection(Uri uri, String selection) {
        // Example: selection "name = ?" on table/7 becomes "(name = ?) AND (_id = ?)". An empty
        // selection gives just "_id = ?".
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?") : selection;
    }

    private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
        // The id goes last, matching the _id placeholder that itemSelection appends at the end.
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{Long.toString(getId(uri))}) : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = getTable(uri);
        Cursor cursor = getOpenHelper().getReadableDatabase().query(table, projection,
                itemSelection(uri, selection), itemSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Loaders watching this URI reload when a row of the table changes.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(getAuthority(), table));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = getTable(uri);
        // Example: an item URI gives "vnd.android.cursor.item/vnd." + authority + "." + table.
        return (isItem(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + getAuthority() + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        // New rows take their id from the database, so an item URI cannot name one.
        if (isItem(uri)) {
            throw new IllegalArgumentException("Insert into an item URI " + uri);
        }
        long id = getOpenHelper().getWritableDatabase().insertOrThrow(table, null, values);
        Uri itemUri = itemUri(getAuthority(), table, id);
        // Cursors registered on the table URI watch its descendants, so this item URI reaches them
        // too.
        notifyChange(itemUri);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = getOpenHelper().getWritableDatabase().update(table, values,
                itemSelection(uri, selection), itemSelectionArgs(uri, selectionArgs));
        // Nothing changed, so observers are spared a reload.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = getOpenHelper().getWritableDatabase().delete(table,
                itemSelection(uri, selection), itemSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Closes the database; the helper decides whether its other users allow it.
     */
    @Override
    public void shutdown() {
        // Holds the same lock as getOpenHelper, so closing cannot interleave with creating the
        // helper.
        synchronized (this) {
            if (openHelper != null) {
                openHelper.close();
            }
        }
        super.shutdown();
    }
}
