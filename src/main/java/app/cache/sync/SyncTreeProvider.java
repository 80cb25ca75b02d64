/*
 * Stores a tree of nodes as rows of the "sync" table. Each row links to its parent through
 * parent_id, and may link to a content row through content_table and content_id, which are set
 * together or both null. initSyncRoot must run first: it sets rootUri, used by inserts and child
 * queries, and the root URI that getRoot returns. Subclasses supply the authority and create,
 * update, remove and open content rows, while this class keeps the links in step.
 */
package app.cache.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.cache.EmptyRecordCursor;
import app.cache.IdIterator;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import app.cache.check.Preconditions;
import app.cache.client.ProviderClientBase;
import app.cache.io.StreamUtils;
import app.cache.provider.ProviderUris;
import androidx.core.util.Pair;

public abstract class SyncTreeProvider extends ProviderClientBase {

  private static final String[] ID_PROJECTION = new String[]{BaseColumns._ID};
  private static final String[] PARENT_ID_PROJECTION = new String[]{"parent_id"};

  private static final String[] CONTENT_PROJECTION = {"content_table", "content_id"};
  private Uri syncRootUri;
  /**
   * Table URI of the sync table; null until initSyncRoot runs.
   */
  private Uri rootUri;

  protected SyncTreeProvider(ContentProviderClient client) {
    super(client);
  }

  private void updateValues(Uri uri, NodeMetadata values) {
    updateRows(uri, values.values, null, null);
  }

  /**
   * Passing only one of table and contentId fails the precondition. The metadata is copied, so the
   * caller's NodeMetadata is left unchanged.
   */
  public Uri insertChild(Uri parent, NodeMetadata values, String table, Long contentId) {
    ContentValues contentValues = new ContentValues(values.values);
    contentValues.put("parent_id", ProviderUris.getId(parent));

    if (table != null && contentId != null) {
      contentValues.put("content_table", table);
      contentValues.put("content_id", contentId);
    } else {
      Preconditions.requireTrue(table == null && contentId == null);
    }

    return insertRow(rootUri, contentValues);
  }

  @Override
  public IdIterator<Uri> getChildren(Uri parent) {
    // The iterator takes ownership of the cursor. The cursor is closed here only if the iterator's
    // constructor throws, for example on its projection check.
    Cursor cursor = queryRows(rootUri, ID_PROJECTION, "parent_id = ?",
        new String[]{Long.toString(ProviderUris.getId(parent))}, null);
    try {
      return new CursorUriIterator(cursor, rootUri);
    } catch (Throwable th) {
      StreamUtils.closeCursor(cursor);
      throw th;
    }
  }

  protected abstract RecordCursor<Uri> createItem(Uri uri);

  @Override
  public RecordCursor<Uri> getRecord(Uri id) {
    Uri contentUri = resolveContentUri(id);
    return contentUri != null ? createItem(contentUri) : new EmptyRecordCursor<>(this);
  }

  @Override
  public NodeMetadata getMetadata(Uri id) {
    return new NodeMetadata(
        Preconditions.requireNonNull(queryOneRow(id, NodeMetadata.COLUMNS, null, null)));
  }

  @Override
  public void setRecord(Uri id, NodeMetadata values, RecordCursor<?> content) {
    // The node's name cannot be changed through this call; a different name fails the
    // precondition.
    NodeMetadata oldRecord = getMetadata(id);

    Preconditions.requireTrue(oldRecord.getName().equals(values.getName()));

    Uri contentUri = resolveContentUri(id);
    // Existing content is updated in place and the link is kept. Otherwise a non-empty record
    // creates content relative to the parent's content, and its table and id are written into the
    // metadata. An empty record with no existing content updates only the metadata.
    if (contentUri != null) {
      updateContent(contentUri, content, values);
    } else {
      if (content.getCount() > 0) {
        Uri parentContentUri = resolveContentUri(getParent(id));
        Pair<String, Long> table_id = resolveContent(parentContentUri, content, values);
        ContentValues newValues = new ContentValues(values.values);
        newValues.put("content_table", table_id.first);
        newValues.put("content_id", table_id.second);
        values = new NodeMetadata(newValues);
      }
    }
    updateValues(id, values);
  }

  protected abstract void updateContent(Uri contentUri, RecordCursor<?> content,
      NodeMetadata newValues);

  @Override
  public void setMetadata(Uri id, NodeMetadata values) {
    NodeMetadata oldRecord = getMetadata(id);

    Preconditions.requireTrue(oldRecord.getName().equals(values.getName()));
    updateValues(id, values);
  }

  public void initSyncRoot() {
    String authority = getAuthority();
    rootUri = ProviderUris.tableUri(authority, "sync");
    // Reuses the row whose parent_id is NULL, or inserts a row named root; more than one
    // parentless row fails queryOneRow.
    ContentValues values = queryOneRow(rootUri, ID_PROJECTION, "parent_id is NULL", null);
    if (values != null) {
      syncRootUri = ProviderUris.getItemUri(authority, "sync", values.getAsLong(BaseColumns._ID));
    } else {
      syncRootUri = insertRow(rootUri, new NodeMetadata("root").values);
    }
  }

  @Override
  public void delete(Uri id) {
    Uri contentId = resolveContentUri(id);
    if (contentId != null) {
      removeContent(contentId);
    }
    deleteRows(id, null, null);
  }

  protected abstract void removeContent(Uri contentId);

  @Override
  public void saveMetadata(Uri id, NodeMetadata values) {
    // Detaching content clears both link columns together, which keeps the both-or-neither rule
    // that resolveContentUri checks.
    Uri contentId = resolveContentUri(id);
    if (contentId != null) {
      removeContent(contentId);

      ContentValues newValues = new ContentValues(values.values);
      newValues.putNull("content_table");
      newValues.putNull("content_id");

      values = new NodeMetadata(newValues);
    }

    setMetadata(id, values);
  }

  @Override
  public Uri getChild(Uri id, String name) {
    ContentValues values = queryOneRow(rootUri, ID_PROJECTION,
        "parent_id = ? AND name = ?",
        new String[]{Long.toString(ProviderUris.getId(id)), name});
    if (values != null) {
      return ProviderUris.getItemUri(getAuthority(), "sync",
          values.getAsLong(BaseColumns._ID));
    }

    // Child not found: collect table diagnostics before failing
    StringBuilder info = new StringBuilder().append("201903312134: ");

    // The message gets the table's total row count and any names matching the same selection, for
    // example a=12 c={} for twelve rows and no match.
    Cursor logCursor = queryRows(rootUri, new String[] {"count(*)"}, null, null, null);
    try {
      info.append("a=");
      if (logCursor.moveToFirst()) {
        int count = logCursor.getInt(0);
        info.append(count);
      } else {
        info.append("error");
      }
    } finally {
      StreamUtils.closeCursor(logCursor);
    }

    logCursor = queryRows(rootUri, new String[]{"name"},
        "parent_id = ? AND name = ?",
        new String[]{Long.toString(ProviderUris.getId(id)), name}, null);
    try {
      info.append(" c={");
      while (logCursor.moveToNext()) {
        info.append(logCursor.getString(0));
        info.append(',');
      }
      info.append('}');
    } finally {
      StreamUtils.closeCursor(logCursor);
    }

    // A missing child always ends in an exception carrying the gathered text, so this method never
    // returns null.
    NullPointerException npe = new NullPointerException();
    throw Preconditions.throwWrapped(npe, info);
  }

  /**
   * The node row must exist, and a link with only one column set fails the precondition. getAsLong
   * parses the text value that copyCursorRow stored.
   */
  public Uri resolveContentUri(Uri id) {
    ContentValues values = Preconditions.requireNonNull(
        queryOneRow(id, CONTENT_PROJECTION, null, null));
    String contentTable = values.getAsString("content_table");
    Long contentId = values.getAsLong("content_id");
    if (contentTable != null && contentId != null) {
      return ProviderUris.getItemUri(getAuthority(), contentTable, contentId);
    } else {
      Preconditions.requireTrue(contentTable == null && contentId == null);
    }
    return null;
  }

  @Override
  public Uri getParent(Uri id) {
    String authority = getAuthority();
    ContentValues values = queryOneRow(id, PARENT_ID_PROJECTION, null, null);
    return ProviderUris.getItemUri(authority, "sync",
        Preconditions.requireNonNull(
            values).getAsLong("parent_id"));
  }

  public abstract String getAuthority();

  @Override
  public Uri getRoot() {
    return syncRootUri;
  }

  /**
   * The unique constraint on the pair allows at most one matching node, and no match fails
   * requireNonNull.
   */
  public Uri findByContent(String table, long contentId) {
    ContentValues values = queryOneRow(rootUri, ID_PROJECTION,
        "content_table = ? AND content_id = ?",
        new String[]{table, Long.toString(contentId)});
    return ProviderUris.getItemUri(getAuthority(), "sync",
        Preconditions.requireNonNull(Preconditions.requireNonNull(
            values).getAsLong(BaseColumns._ID)));
  }

  @Override
  public Uri insertChild(Uri parentId, NodeMetadata childMetadata,
      RecordCursor<?> content) {
    String table = null;
    Long contentId = null;

    // Content is created only for a non-empty record, relative to the parent's content.
    if (content.getCount() > 0) {
      Pair<String, Long> table_id = resolveContent(
          resolveContentUri(parentId), content, childMetadata);
      table = table_id.first;
      contentId = table_id.second;
    }

    return insertChild(parentId, childMetadata, table, contentId);
  }

  protected abstract Pair<String, Long> resolveContent(Uri parentId,
      RecordCursor<?> content, NodeMetadata values);

}
