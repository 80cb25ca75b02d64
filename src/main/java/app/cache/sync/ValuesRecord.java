/*
 * A RecordCursor over a tree store whose data is a ContentValues kept as given. The constructor
 * rejects values containing the _id column, and close has nothing to release.
 */
package app.cache.sync;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import app.cache.RecordCursor;
import app.cache.TreeStore;
import app.cache.check.Preconditions;

public abstract class ValuesRecord extends RecordCursor<Uri> {

  public final ContentValues values;

  protected ValuesRecord(TreeStore<Uri> treeStore, ContentValues values) {
    super(treeStore);

    Preconditions.requireTrue(!values.containsKey(BaseColumns._ID));
    this.values = values;
  }

  @Override
  public void close() {
    // nothing to do
  }
}
