/*
 * Wraps an iterator over a prepared list of FileId values as an IdIterator; close does nothing
 * because no resource is held, and next throws once the list runs out.
 */
package com.syrato.diary.sync.drive2;

import app.cache.IdIterator;
import com.syrato.diary.sync.drive.FileId;

import java.util.Iterator;
import java.util.List;

class DriveChildIterator implements IdIterator<FileId> {

    private final Iterator<FileId> iterator;

    DriveChildIterator(List<FileId> children) {
        iterator = children.iterator();
    }

    @Override
    public FileId next() {
        return iterator.next();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }
}
