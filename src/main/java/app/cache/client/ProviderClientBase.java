/*
 * Wraps a ContentProviderClient in query, insert, update and delete helpers. Each helper turns
 * RemoteException into a RuntimeException and checks the result with Preconditions. queryRows is
 * the base for queryOneRow, which copies one matching row into ContentValues through
 * copyCursorRow. Updates and deletes must change exactly one row, and inserts must return a URI.
 */
package app.cache.client;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.cache.TreeStore;
import app.cache.check.Preconditions;

public abstract class ProviderClientBase implements TreeStore<Uri> {

  public final ContentProviderClient client;

  protected ProviderClientBase(ContentProviderClient client) {
    this.client = client;
  }

  /**
   * Copies each column of the cursor's current row into values under its column name. Blobs go in
   * as byte arrays; every other type is read with getString, so numbers are stored as text. The
   * cursor must already be on a row.
   */
  public static void copyCursorRow(Cursor cursor, ContentValues values) {
    String[] columnNames = cursor.getColumnNames();
    int n = columnNames.length;
    for (int i = 0; i < n; i++) {
      if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
        values.put(columnNames[i], cursor.getBlob(i));
      } else {
        values.put(columnNames[i], cursor.getString(i));
      }
    }
  }

  /**
   * Returns null when no row matches and the row's values when one matches; two or more matches
   * (count=2, say) fail the precondition. The try-with-resources closes the cursor on every path.
   */
  public ContentValues queryOneRow(Uri uri, String[] projection, String selection,
      String[] selectionArgs) {
    try (Cursor cursor = queryRows(uri, projection, selection, selectionArgs, null)) {
      int count = cursor.getCount();
      if (count == 0) {
        return null;
      }

      Preconditions.requireTrueWithInfo(count == 1, "201709021607:2, count=" + count);
      Preconditions.requireTrue(count == 1);

      if (cursor.moveToFirst()) {
        ContentValues values = new ContentValues();
        copyCursorRow(cursor, values);
        return values;
      } else {
        Preconditions.unreachable();
        return null;
      }
    }
  }

  protected final void handleRemoteException(RemoteException e) {
  }

  /**
   * The update has already run before the check, so a selection that matches zero or several rows
   * is reported only afterwards; deleteRows applies the same one-row rule.
   */
  public void updateRows(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int result;
    try {
      result = client.update(uri, values, selection, selectionArgs);
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }

    Preconditions.requireTrueWithInfo(result == 1, "201709021607:4 result=" + result);
    Preconditions.requireTrue(result == 1);
  }

  @Override
  public void close() {}

  protected void deleteRows(Uri uri, String selection, String[] selectionArgs) {
    int result;
    try {
      result = client.delete(uri, selection, selectionArgs);
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }

    Preconditions.requireTrueWithInfo(result == 1, "201709021607:5 result=" + result);
    Preconditions.requireTrue(result == 1);
  }

  public Uri insertRow(Uri uri, ContentValues values) {
    Uri insertUri;
    try {
      insertUri = client.insert(uri, values);
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }

    Preconditions.requireTrueWithInfo(insertUri != null, "201709021607:3 u=", uri);
    return Preconditions.requireNonNull(insertUri);
  }

  public Cursor queryRows(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor cursor;
    try {
      cursor = client.query(uri, projection, selection, selectionArgs, sortOrder);
    } catch (RemoteException e) {
      throw new RuntimeException(e);
    }

    Preconditions.requireTrueWithInfo(cursor != null, "201709021607:1");
    return Preconditions.requireNonNull(cursor);
  }
}
