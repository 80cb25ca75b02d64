/*
 * A DriveEntryCursor whose getSize reports 2; it otherwise behaves exactly as its parent cursor.
 */
package com.syrato.diary.sync.drive2;

import com.syrato.diary.sync.drive.FileId;

import java.util.List;

class DriveFolderCursor extends DriveEntryCursor {

    DriveFolderCursor(DriveSyncProvider store, FileId entryId, List<NodeKind> entries) {
        super(store, entryId, entries);
    }

    @Override
    public int getSize() {
        return 2;
    }
}
