/*
 * Serves the diary tree from Google Drive. The root is an app folder found or created by name, and
 * the root's children are reordered so backgrounds come before pages. Each record is wrapped in a
 * JsonCursor subclass, picked by the parent folder's name when reading from Drive and by the
 * source cursor's size when converting incoming records, with sizes 1, 2 and 3 giving
 * LegacyRecord, FolderChildList and BackgroundEntries. The deleteLocks flag given at construction
 * decides whether locks count as recoverable.
 */
package com.syrato.diary.sync.drive;

import android.accounts.Account;
import android.content.Context;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import app.cache.IdIterator;
import app.cache.IdIteratorAdapter;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class DriveSync extends DriveTreeProvider {
   private final boolean deleteLocks;

   public DriveSync(Context context, Account account, boolean deleteLocks) {
      super(context, "My Diary", account);
      this.deleteLocks = deleteLocks;
   }

   /**
    * Finds the app folder by name, using the first folder not in the trash, and creates it when none
    * exists.
    */
   @Override
   FileId getRootId() {
      // Only the id field is requested and only folders outside the trash match, so if the only
      // matching folder is trashed a new one is created below.
      FileList files;
      try {
         files = getDrive().files().list()
                  .setSpaces(getSpaces())
                  .setQ("name = 'com.syrato.diary' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                  .setFields("files(id)")
                  .execute();
      } catch (IOException e) {
         translateException(e);
         throw null;
      }
      List<File> collection = files.getFiles();
      if (!collection.isEmpty()) {
         File file = collection.get(0);
         return new FileId(file.getId());
      }

      File metadata = new File();
      metadata.setName("com.syrato.diary");
      metadata.setMimeType("application/vnd.google-apps.folder");
      File file;
      try {
         file = getDrive().files().create(metadata).setFields("id").execute();
      } catch (IOException e) {
         translateException(e);
         throw null;
      }
      return new FileId(file.getId());
   }

   @Override
   public IdIterator<TreeNode> getChildren(TreeNode node) {
      IdIterator<TreeNode> children = super.getChildren(node);
      // Only the root's listing is reordered; every other node keeps the order super.getChildren
      // gives.
      if (node.equals(this.getRoot())) {
         // Backgrounds are listed before pages
         LinkedList<TreeNode> ordered = new LinkedList<>();

         try {
            while(children.hasNext()) {
               TreeNode child = children.next();
               byte kind = -1;
               // The case values only pre-select a candidate and the equals check decides, so a
               // name matching neither leaves kind at -1.
               switch(child.name.hashCode()) {
               case 106426308:
                  if (child.name.equals("pages")) {
                     kind = 0;
                  }
                  break;
               case 1651659013:
                  if (child.name.equals("backgrounds")) {
                     kind = 1;
                  }
               }

               switch(kind) {
               case 0:
                  ordered.addLast(child);
                  break;
               case 1:
                  ordered.addFirst(child);
                  break;
               // Any root child other than pages or backgrounds aborts the listing, with the
               // child's name in the exception.
               default:
                  throw new IllegalArgumentException(child.name);
               }
            }
         } finally {
            // The source iterator is closed even when an unexpected name throws, and a fresh
            // adapter over the reordered list then replaces it.
            StreamUtils.closeQuietly(children);
         }

         children = new IdIteratorAdapter<>(ordered.iterator());
      }

      return children;
   }

   @Override
   public RecordCursor<TreeNode> getRecord(TreeNode node) {
      // The base record is rewrapped by its parent folder's name: a node inside backgrounds
      // becomes BackgroundEntries, one inside pages becomes LegacyRecord, and any other becomes
      // FolderChildList.
      JsonCursor record = (JsonCursor)super.getRecord(node);
      String folderName = node.parent.name;
      byte kind = -1;
      switch(folderName.hashCode()) {
      case 106426308:
         if (folderName.equals("pages")) {
            kind = 1;
         }
         break;
      case 1651659013:
         if (folderName.equals("backgrounds")) {
            kind = 0;
         }
      }

      switch(kind) {
      case 0:
         return new BackgroundEntries(this, record.getFolder(), record.getEntries());
      case 1:
         return new LegacyRecord(this, record.getFolder(), record.getEntries());
      default:
         return new FolderChildList(this, record.getFolder(), record.getEntries());
      }
   }

   @Override
   protected boolean isLockRecoverable() {
      return this.deleteLocks;
   }

   /**
    * Entry 1 must be a reference whose last path segment names the background. When the
    * backgrounds folder holds no file of that name, the record is rewritten with entry 0 only and
    * its timestamp moved one millisecond back, e.g. 5000 becomes 4999.
    */
   void restoreBackground(LegacyRecord record) {
      String[] path = record.getStrings(1);
      TreeNode backgrounds = this.getChild(this.getRoot(), "backgrounds");
      this.ensureNodeId(backgrounds);
      if (this.findFileId(backgrounds.key, path[path.length - 1]) == null) {
         JSONArray entries = new JSONArray();

         try {
            entries.put(record.getEntries().get(0));
         } catch (JSONException e) {
            Preconditions.throwWrapped(e);
            throw null;
         }

         NodeMetadata metadata = this.getMetadata(record.getFolder());
         metadata.setTimestamp(new Date(metadata.getTimestamp().getTime() - 1L));
         this.setRecord(record.getFolder(), metadata, new LegacyRecord(this, record.getFolder(), entries));
      }

   }

   @Override
   protected JsonCursor newChildList(TreeNode node, RecordCursor<?> cursor) {
      // Converts an incoming cursor by its size; sizes outside 1 to 3 fall back to the base
      // conversion.
      switch(cursor.getSize()) {
      case 1:
         return new LegacyRecord(this, node, cursor);
      case 2:
         return new FolderChildList(this, node, cursor);
      case 3:
         return new BackgroundEntries(this, node, cursor);
      default:
         return super.newChildList(node, cursor);
      }
   }
}
