/*
 * JSON cursor for records under the backgrounds folder that always reports size three; the
 * constructor taking a RecordCursor rejects any source of another size.
 */
package com.syrato.diary.sync.drive;

import app.cache.RecordCursor;
import app.cache.check.Preconditions;

import org.json.JSONArray;

class BackgroundEntries extends JsonCursor {
   BackgroundEntries(DriveTreeProvider tree, TreeNode folder, RecordCursor<?> rows) {
      super(tree, folder, rows);
      Preconditions.requireTrue(rows.getSize() == 3);
   }

   BackgroundEntries(DriveTreeProvider tree, TreeNode folder, JSONArray rows) {
      super(tree, folder, rows);
   }

   @Override
   public int getSize() {
      return 3;
   }
}
