/*
 * Entry cursor for records under "backgrounds"; it always reports three columns, whatever its
 * entries list holds.
 */
package com.syrato.diary.sync.drive2;

import com.syrato.diary.sync.drive.FileId;

import java.util.List;

class DriveBackgroundCursor extends DriveEntryCursor {
    DriveBackgroundCursor(DriveSyncProvider store, FileId id, List<NodeKind> entries) {
        super(store, id, entries);
    }

    @Override
    public int getSize() {
        return 3;
    }
}
