/*
 * Exposes a node's decoded entries as a RecordCursor, where each position holds a ValueSet (kind
 * 0), a PathEntry (kind 1) or a StreamEntry (kind 2). get returns ContentValues for values and
 * resolves paths into FileIds by walking the store from its root. openStream downloads the node's
 * content through DriveSyncProvider.
 */
package com.syrato.diary.sync.drive2;

import app.cache.check.Preconditions;
import app.cache.RecordCursor;
import com.syrato.diary.sync.drive.FileId;

import java.io.InputStream;
import java.util.List;

public class DriveEntryCursor extends RecordCursor<FileId> {

    public final FileId entryId;
    public final List<NodeKind> entries;

    public DriveEntryCursor(DriveSyncProvider store, FileId entryId, List<NodeKind> entries) {
        super(store);
        this.entryId = entryId;
        this.entries = entries;
    }

    @Override
    public Object get(int index) {
        NodeKind entry = entries.get(index);
        if (entry instanceof ValueSet) {
            return ((ValueSet) entry).getValues();

        } else if (entry instanceof PathEntry) {
            String[] path = ((PathEntry) entry).getSegments();
            // The path is resolved from the store's root: for segments root, a, b the first must
            // equal the root's name, then getChild is applied for a and then for b, and a missing
            // child fails inside getChild.
            FileId current = store.getRoot();
            Preconditions.requireTrue(store.getMetadata(current).getName().equals(path[0]));
            for (int i = 1; i < path.length; i++) {
                current = store.getChild(current, path[i]);
            }
            return current;
        }
        throw new IllegalStateException(entry.getClass().getName());
    }

    @Override
    public void close() {
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public InputStream openStream(int pos) {
        // The downloaded content belongs to entryId as a whole; pos only selects which entry must
        // be the stream.
        Preconditions.requireTrue(entries.get(pos).getKind() == 2);
        return ((DriveSyncProvider) store).openStream(entryId);
    }

    @Override
    public int getType(int i) {
        return entries.get(i).getKind();
    }

    @Override
    public String[] getStrings(int i) {
        Preconditions.requireTrue(getType(i) == 1);
        NodeKind entry = entries.get(i);
        Preconditions.requireNonNullAs(entry);
        return ((PathEntry) entry).getSegments();
    }
}
