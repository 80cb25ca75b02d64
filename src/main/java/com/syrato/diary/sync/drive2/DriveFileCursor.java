package com.syrato.diary.sync.drive2;

import app.cache.TreeStore;
import com.syrato.diary.sync.drive.FileId;

import java.util.List;

/**
 * Cursor reporting a size of 1 for file entries.
 */
class DriveFileCursor extends DriveEntryCursor {

    DriveFileCursor(DriveSyncProvider store, FileId entryId, List<NodeKind> entries) {
        super(store, entryId, entries);
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public <TargetIdType> TargetIdType getReferencedId(int column, TreeStore<TargetIdType> store) {
        try {
            // A NullPointerException while resolving a reference drops that reference when its
            // background is missing, and is then rethrown, so the caller still sees the failure.
            return super.getReferencedId(column, store);
        } catch (NullPointerException e) {
            ((DiarySyncStore) this.store).restoreBackground(this);
            throw e;
        }
    }
}
