/*
 * Wraps one stream as a one-entry archive: getCount reports one, get has no data to attach, and
 * openStream(0) asks the StreamOpener each time it is called, so nothing stays open between calls
 * and close has nothing to release.
 */
package app.cache.io;

import app.cache.check.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Архив из одного потока, который открывается по запросу
 */
public class ArchiveStream implements StreamArchive {

    private final StreamOpener opener;

    public ArchiveStream(StreamOpener opener){ this.opener=opener;}

    @Override
    public Object get(int index) {
        return null;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void close() {

    }

    @Override
    public InputStream openStream(int index) throws IOException {
        // Index 0 is the only valid index because the archive holds a single stream.
        Preconditions.requireTrue(index==0);
        return opener.openStream();
    }

    public interface StreamOpener {
        InputStream openStream() throws IOException;

    }
}
