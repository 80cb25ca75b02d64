/*
 * Specialises DriveSyncProvider for the "My Diary" tree. Records are typed by the name of their
 * parent folder, the root's children are reordered so backgrounds come first, and a page that
 * refers to a missing background can be repaired.
 */
package com.syrato.diary.sync.drive2;

import android.accounts.Account;
import android.content.Context;

import java.util.Date;
import java.util.LinkedList;

import app.cache.io.StreamUtils;
import app.cache.IdIterator;
import app.cache.IdIteratorAdapter;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import com.syrato.diary.sync.drive.FileId;

public class DiarySyncStore extends DriveSyncProvider {

    public DiarySyncStore(Context appContext, Account account) {
        super(appContext, "My Diary", account);
    }

    @Override
    public RecordCursor<FileId> getRecord(FileId key) {

        RecordCursor<FileId> cursor = super.getRecord(key);

        // An empty cursor is returned as is; only a non-empty one is cast to DriveEntryCursor.
        if (cursor.getCount() == 0) {
            return cursor;
        }

        DriveEntryCursor entryCursor = ((DriveEntryCursor) cursor);

        FileId parent = getParent(key);
        String parentName = getMetadata(parent).getName();

        // Parent "backgrounds" gives a background cursor and "pages" a file cursor; any other
        // parent gives a folder cursor.
        switch (parentName) {
            case "backgrounds":
                return new DriveBackgroundCursor(this, entryCursor.entryId, entryCursor.entries);
            case "pages":
                return new DriveFileCursor(this, entryCursor.entryId, entryCursor.entries);
        }

        return new DriveFolderCursor(this, entryCursor.entryId, entryCursor.entries);
    }

    /**
     * Entry 1 of the page is a path whose last segment names the background. If no child with that
     * name exists under "backgrounds", the reference is removed and the record is saved with its
     * timestamp one millisecond earlier, for example 1000 becomes 999.
     */
    void restoreBackground(DriveFileCursor record) {
        PathEntry pathEntry = (PathEntry) record.entries.get(1);
        String backgroundName = pathEntry.getSegments()[pathEntry.getSegments().length - 1];

        FileId backgroundsFolder = getChild(getRoot(), "backgrounds");

        FileId child = findChild(backgroundsFolder, backgroundName);
        if (child != null) {
            return;
        }

        record.entries.remove(1);

        NodeMetadata metadata = getMetadata(record.entryId);
        metadata.setTimestamp(new Date(metadata.getTimestamp().getTime() - 1));

        setRecord(record.entryId, metadata, record);
    }

    // under the root, backgrounds are listed before pages
    @Override
    public IdIterator<FileId> getChildren(FileId key) {

        IdIterator<FileId> iterator = super.getChildren(key);
        FileId rootId = getRoot();

        // Only the root is reordered, and a root child with any other name throws
        // IllegalArgumentException; the finally block closes the source iterator even then.
        if (key.equals(rootId)) {

            LinkedList<FileId> folderIds = new LinkedList<>();

            try {
                while (iterator.hasNext()) {
                    FileId fileId = iterator.next();
                    NodeMetadata metadata = getMetadata(fileId);
                    switch (metadata.getName()) {
                        case "pages":
                            folderIds.addLast(fileId);
                            break;
                        case "backgrounds":
                            // Putting backgrounds first turns [pages, backgrounds] into
                            // [backgrounds, pages].
                            folderIds.addFirst(fileId);
                            break;
                        default:
                            throw new IllegalArgumentException(metadata.getName());
                    }
                }
            } finally {
                StreamUtils.closeQuietly(iterator);
            }

            iterator = new IdIteratorAdapter<>(folderIds.iterator());
        }
        return iterator;
    }
}
