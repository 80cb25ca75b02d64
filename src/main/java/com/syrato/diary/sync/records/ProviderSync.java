/*
 * Exposes the diary content provider as a sync tree. The root lists one row of a sync table for
 * backgrounds and one for pages, and under them the background, page and content rows are
 * registered as children. Records are told apart by size (1 for pages, 2 for content, 3 for
 * backgrounds), both when building the values to write and when choosing the target table.
 * initSyncRoot must run before the root is listed, since it fills the root list and, for a sync
 * row it has just created, copies the existing provider rows into the tree. Image files behind
 * content rows are reached through a second provider client, which close also releases.
 */
package com.syrato.diary.sync.records;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.RemoteException;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import app.cache.EmptyRecordCursor;
import app.cache.IdIterator;
import app.cache.IdIteratorAdapter;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import app.cache.sync.SyncTreeProvider;
import app.cache.sync.ValuesRecord;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.cache.provider.ProviderUris;

import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.sync.SyncFileNames;

import java.util.ArrayList;

public class ProviderSync extends SyncTreeProvider {
   /**
    * Columns read per table when createItem turns a row into a record.
    */
   private static final String[] PAGE_PROJECTION = {"date", "backgroundid"};
   private static final String[] CONTENT_PROJECTION = {"type", "data", "time"};
   private static final String[] BACKGROUND_PROJECTION = {"name", "predefined"};
   private final Context context;
   private final String fileAuthority;
   private final ContentProviderClient fileProviderClient;
   private final String pagesAuthority;
   /**
    * Root children in the order initSyncRoot adds them, backgrounds first and then pages; the list
    * is empty until that call.
    */
   private final ArrayList<Uri> uris = new ArrayList<>();

   public ProviderSync(Context context, ContentProviderClient client, ContentProviderClient fileProviderClient) {
      super(client);
      this.context = context;
      this.fileProviderClient = fileProviderClient;
      this.pagesAuthority = "com.syrato.diary.content.diarypagesprovider";
      this.fileAuthority = "com.syrato.diary.content.ContentFileProvider";
   }

   /**
    * Maps the source size to the matching record type; size 1 needs no name, the others take the
    * node name from metadata, and any other size throws with the size as its message.
    */
   private ValuesRecord createEntry(RecordCursor<?> cursor, NodeMetadata metadata) {
      int type = cursor.getSize();
      if (type != 1) {
         if (type != 2) {
            if (type == 3) {
               return new PredefinedRecord(this, cursor, metadata.getName());
            } else {
               throw new IllegalArgumentException("" + cursor.getSize());
            }
         } else {
            return new AttachmentRecord(this, cursor, metadata.getName());
         }
      } else {
         return new DateRecord(this, cursor);
      }
   }

   /**
    * Runs only when the backgrounds sync row was just created; each background row becomes a child
    * named by SyncFileNames and tied to its table and id.
    */
   private void syncBackgrounds() {
      Uri parent = this.getChild(this.getRoot(), "backgrounds");
      Cursor cursor = this.queryRows(ProviderUris.tableUri(this.getAuthority(), "backgrounds"), null, null, null, null);

      try {
         while(cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Background background = new Background(values);
            this.insertChild(parent, new NodeMetadata(SyncFileNames.getBackgroundName(background)), "backgrounds", background.id);
         }
      } finally {
         StreamUtils.closeCursor(cursor);
      }

   }

   private void syncPages() {
      Uri parent = this.getChild(this.getRoot(), "pages");
      Cursor cursor = this.queryRows(ProviderUris.tableUri(this.getAuthority(), "pages"), null, null, null, null);

      try {
         while(cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            DiaryPage page = new DiaryPage(values);
            Long id = page.id;
            // A page row without an id stops the sync here.
            Preconditions.requireNonNull(id);
            long pageId = id;
            Uri pageUri = this.insertChild(parent, new NodeMetadata(SyncFileNames.getPageOrderName(page)), "pages", pageId);
            // Content rows are queried per page and nested under that page's uri; each inner
            // cursor is closed before the next page is read.
            Cursor contentCursor = this.queryRows(ProviderUris.tableUri(this.getAuthority(), "content"), null, "pageid = ?", new String[]{Long.toString(pageId)}, null);

            try {
               while(contentCursor.moveToNext()) {
                  ContentValues contentValues = new ContentValues();
                  DatabaseUtils.cursorRowToContentValues(contentCursor, contentValues);
                  ContentItem item = new ContentItem(contentValues);
                  this.insertChild(pageUri, new NodeMetadata(SyncFileNames.getItemFileName(item)), "content", item.id);
               }
            } finally {
               StreamUtils.closeCursor(contentCursor);
            }
         }
      } finally {
         StreamUtils.closeCursor(cursor);
      }

   }

   /**
    * Appends the sync row's uri to the root list in either case, and returns true only when the
    * row had to be inserted, which tells initSyncRoot to fill that branch.
    */
   private boolean prepareSyncRecord(String name) {
      ContentValues row = this.queryOneRow(ProviderUris.tableUri(this.getAuthority(), "sync"), new String[]{"_id"}, "name = ?", new String[]{name});
      if (row != null) {
         this.uris.add(ProviderUris.itemUri(this.getAuthority(), "sync", row.getAsLong("_id")));
         return false;
      } else {
         NodeMetadata metadata = new NodeMetadata(name);
         this.uris.add(this.insertChild(this.getRoot(), metadata, new EmptyRecordCursor(this)));
         return true;
      }
   }

   private static String getTypeName(RecordCursor<?> cursor) {
      int type = cursor.getSize();
      if (type != 1) {
         if (type != 2) {
            if (type == 3) {
               return "backgrounds";
            } else {
               throw new IllegalArgumentException("" + cursor.getSize());
            }
         } else {
            return "content";
         }
      } else {
         return "pages";
      }
   }

   private void applyRotation(long id, RecordCursor<?> cursor, AttachmentRecord record) {
      // Only content of type 2 can carry a rotation, read from extradata of the source's first
      // entry; a null extradata is ignored.
      if (record.values.getAsInteger("type") != 2) {
         return;
      }

      Integer extraData = cursor.getValues(0).getAsInteger("extradata");
      if (extraData == null) {
         return;
      }

      // The two low bits hold the number of quarter turns
      int degrees = (extraData & 3) % 4 * 90;
      // e.g. extradata 6 gives 2 quarter turns, or 180 degrees, while a count of 0 leaves the
      // rotation registry untouched.
      if (degrees > 0) {
         ImageManager.getInstance(this.context).getRotationRegistry().setRotation(this.getContext(), id, degrees);
      }

   }

   @Override
   public IdIterator<Uri> getChildren(Uri uri) {
      // Only the root is served from the collected list; other uris use the base listing.
      return uri.equals(this.getRoot()) ? new IdIteratorAdapter<>(this.uris.iterator()) : super.getChildren(uri);
   }

   @Override
   protected RecordCursor<Uri> createItem(Uri uri) {
      // The uri must map to a known table and to an existing row, or a precondition fails; a
      // matched table other than the three here throws IllegalArgumentException.
      String table = ProviderUris.matchTable(this.pagesAuthority, DiaryPagesProvider.tableNames, uri);
      Preconditions.requireNonNull(table);

      switch(table) {
      case "pages": {
         ContentValues values = this.queryOneRow(uri, PAGE_PROJECTION, null, null);
         Preconditions.requireNonNull(values);
         return new DateRecord(this, values);
      }
      case "content": {
         ContentValues values = this.queryOneRow(uri, ProviderSync.CONTENT_PROJECTION, null, null);
         Preconditions.requireNonNull(values);
         return new AttachmentRecord(this, values);
      }
      case "backgrounds": {
         ContentValues values = this.queryOneRow(uri, ProviderSync.BACKGROUND_PROJECTION, null, null);
         Preconditions.requireNonNull(values);
         return new PredefinedRecord(this, values);
      }
      default:
         throw new IllegalArgumentException(uri.toString());
      }
   }

   @Override
   protected void updateContent(Uri uri, RecordCursor<?> cursor, NodeMetadata metadata) {
      // Rebuilds the values from the incoming cursor and writes them over the existing row.
      this.updateRows(uri, this.createEntry(cursor, metadata).values, null, null);
   }

   public final Context getContext() {
      return this.context;
   }

   /**
    * When the image file for data is absent, a content row holding that data must exist; it is
    * found by id and deleted through the tree.
    */
   void removeItemIfFileMissing(String data) {
      if (!ContentFileProvider.getImageFile(this.context, this.fileAuthority, data).exists()) {
         ContentValues row = this.queryOneRow(ProviderUris.tableUri(this.pagesAuthority, "content"), new String[]{"_id"}, "data = ?", new String[]{data});
         Preconditions.requireNonNull(row);
         Long id = row.getAsLong("_id");
         Preconditions.requireNonNull(id);
         this.delete(this.findByContent("content", id));
      }

   }

   final ContentProviderClient getFileProviderClient() {
      return this.fileProviderClient;
   }

   public final String getFileAuthority() {
      return this.fileAuthority;
   }

   @Override
   public void close() {
      super.close();
      // The file provider client is released after the base close.
      StreamUtils.closeProvider(this.fileProviderClient);
   }

   @Override
   public void initSyncRoot() {
      super.initSyncRoot();
      // Clearing first keeps repeated calls from listing a sync row twice.
      this.uris.clear();
      if (this.prepareSyncRecord("backgrounds")) {
         this.syncBackgrounds();
      }

      if (this.prepareSyncRecord("pages")) {
         this.syncPages();
      }

   }

   @Override
   protected void removeContent(Uri uri) {
      // Only content rows may own an image file; rows of every other table are simply deleted.
      if ("content".equals(ProviderUris.matchTable(this.getAuthority(), DiaryPagesProvider.tableNames, uri))) {
         ContentValues values = this.queryOneRow(uri, new String[]{"type", "data"}, null, null);
         Preconditions.requireNonNull(values);
         ContentItem item = new ContentItem(values);
         if (item.getType() == 2) {
            Uri contentUri = ProviderUris.tableUri(this.getAuthority(), "content");
            String[] projection = new String[]{"_id"};
            Cursor cursor = this.queryRows(contentUri, projection, "data = ?", new String[]{item.getData()}, null);
            Preconditions.requireNonNull(cursor);
            // The file is deleted only when no other content row refers to it
            boolean lastReference = true;

            try {
               // The query also counts the row being removed, so a count of 1 means it is the
               // file's only user, while 2 means another row still needs the file.
               if (cursor.getCount() > 1) {
                  lastReference = false;
               }
            } finally {
               StreamUtils.closeCursor(cursor);
            }

            if (lastReference) {
               try {
                  this.fileProviderClient.delete(FileProvider.getUriForFile(this.context, this.fileAuthority, ContentFileProvider.getImageFile(this.context, this.fileAuthority, item.getData())), null, null);
               } catch (RemoteException e) {
                  this.handleRemoteException(e);
                  // The remote failure is wrapped and thrown after handleRemoteException, so the
                  // row is then not deleted.
                  throw new RuntimeException(e);
               }
            }
         }
      }

      this.deleteRows(uri, null, null);
   }

   @Override
   public String getAuthority() {
      return this.pagesAuthority;
   }

   /**
    * Inserts the incoming record into the table named by its size and returns that table with the
    * row id. Content records first get pageid from the parent uri. A constraint failure is
    * recovered only for pages; for other types it is logged and rethrown.
    */
   @Override
   protected Pair<String, Long> resolveContent(Uri parent, RecordCursor<?> cursor, NodeMetadata metadata) {
      ValuesRecord record = this.createEntry(cursor, metadata);
      if (record.getSize() == 2) {
         ContentValues values = record.values;
         Preconditions.requireNonNull(parent);
         values.put("pageid", ProviderUris.parseId(parent));
      }

      String table = getTypeName(cursor);
      Uri uri = ProviderUris.tableUri(this.pagesAuthority, table);

      try {
         uri = this.insertRow(uri, record.values);
      } catch (SQLiteConstraintException e) {
         if (record.getSize() != 1) {
            Preconditions.throwLogged(e);
            throw null;
         }

         // A page for this date exists already: reuse it and keep its background if it has one
         ContentValues row = this.queryOneRow(uri, new String[]{"_id", "backgroundid"}, "date =? ", new String[]{record.values.getAsString("date")});
         // The existing page's id becomes the result, and an incoming background fills only an
         // empty slot: an incoming 5 over null stores 5, while an existing 3 stays.
         Preconditions.requireNonNull(row);
         uri = ProviderUris.itemUri(this.pagesAuthority, table, row.getAsLong("_id").longValue());
         Long backgroundId = record.values.getAsLong("backgroundid");
         if (backgroundId != null && row.getAsLong("backgroundid") == null) {
            row = new ContentValues();
            row.put("backgroundid", backgroundId);
            this.updateRows(uri, row, null, null);
         }
      }

      // For content, the rotation is stored against this row id.
      long id = ProviderUris.parseId(uri);
      if (record.getSize() == 2) {
         this.applyRotation(id, cursor, (AttachmentRecord)record);
      }

      return Pair.create(table, id);
   }
}
