/*
 * Walks a cursor holding only the _id column and turns each row into an item URI by appending the
 * id to baseUri. The constructor rejects any other projection, and close closes the cursor it
 * owns.
 */
package app.cache.sync;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.cache.IdIterator;
import app.cache.check.Preconditions;

class CursorUriIterator implements IdIterator<Uri> {

  private final Cursor cursor;
  private final Uri baseUri;

  CursorUriIterator(Cursor cursor, Uri baseUri) {
    this.cursor = cursor;
    this.baseUri = baseUri;

    String[] columnNames = cursor.getColumnNames();
    Preconditions.requireTrue(columnNames.length == 1);
    Preconditions.requireTrue(columnNames[0].equals(BaseColumns._ID));
  }

  @Override
  public Uri next() {
    Preconditions.requireTrue(cursor.moveToNext());
    return ContentUris.withAppendedId(baseUri, cursor.getLong(0));
  }

  @Override
  public void close() {
    cursor.close();
  }

  @Override
  public boolean hasNext() {
    // True only while the cursor is before its last row; an empty cursor counts as after last, so
    // it yields nothing.
    return !cursor.isLast() && !cursor.isAfterLast();
  }

}
