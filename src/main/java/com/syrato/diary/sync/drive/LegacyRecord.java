/*
 * Wraps a one-entry JSON record for a legacy page whose "date" value is not stored but taken from
 * the name of its folder. Building it from a cursor strips "date", and get(0) adds it back. A
 * failed read of an entry asks the store to restore the background and then throws a SyncException
 * carrying result 8.
 */
package com.syrato.diary.sync.drive;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;

import app.cache.check.Preconditions;
import app.cache.RecordCursor;
import app.cache.TreeStore;
import com.syrato.diary.sync.SyncException;
import com.syrato.diary.sync.SyncResult;

class LegacyRecord extends JsonCursor {

    LegacyRecord(DriveTreeProvider provider, TreeNode folder, RecordCursor<?> cursor) {
        super(provider, folder, cursor);

        // The source cursor must hold exactly one entry, matching the fixed size that getSize
        // reports.
        Preconditions.requireTrue(cursor.getSize() == 1);

        try {
            getEntries().getJSONObject(0).getJSONObject("values").remove("date");
        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
    }

    LegacyRecord(DriveTreeProvider manager, TreeNode node, JSONArray legacyEntry) {
        super(manager, node, legacyEntry);
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public Object get(int index) {
        Object value;

        try {
            value = super.get(index);
        } catch (AssertionError e) {
            // A restore is tried only when the failing index has type 1, but every failure ends in
            // the same SyncException.
            if (getType(index) == 1) {
                // try to restore the missing background
                ((DriveSync) store).restoreBackground(this);
            }
            throw new SyncException(new SyncResult(8));
        }

        if (index == 0) { // restore the date column from the folder name
            Preconditions.requireNonNullAs(value);

            ContentValues values = (ContentValues) value;
            // A folder named "123" yields date 123; a non-numeric folder name throws
            // NumberFormatException.
            values.put("date", Integer.parseInt(getFolder().name));
        }
        return value;
    }

    @Override
    public <T> T getReferencedId(int index, TreeStore<T> treeStore) {
        try {
            // A NullPointerException here is taken to mean the referenced entry is gone.
            return super.getReferencedId(index, treeStore);
        } catch (NullPointerException e) {
            // referenced entry is missing, try to restore
            ((DriveSync) store).restoreBackground(this);
            throw new SyncException(new SyncResult(8));
        }
    }
}
