/*
 * Supplies local files as single-stream archives. Each archive opens a new FileInputStream only
 * when stream 0 is requested, so a missing file shows up there as FileNotFoundException, not in
 * openArchive.
 */
package app.cache.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Поставщик потоков с локального хранилища
 */
public class FileStreamSource implements StreamProvider {

    private final File rootDir;

    public FileStreamSource(File rootDir) {
        this.rootDir=rootDir;
    }

    /**
     * Names resolve against rootDir, e.g. root /data/x and name a/b.png give /data/x/a/b.png. With
     * a null root the name is used as given.
     */
    protected File resolveFile(String from){
        return rootDir !=null ? new File(rootDir, from) : new File(from);
    }

    @Override
    public void close() {

    }

    @Override
    public StreamArchive openArchive(final String name) {
        return new ArchiveStream(new ArchiveStream.StreamOpener() {
            @Override
            public InputStream openStream() throws FileNotFoundException {
                return new FileInputStream(resolveFile(name));
            }
        });
    }
}
