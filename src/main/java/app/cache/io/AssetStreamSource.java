/*
 * Supplies Android assets as single-stream archives. openArchive does no I/O itself; the asset is
 * opened only when stream 0 of the returned archive is requested, so a missing name fails there
 * with IOException.
 */
package app.cache.io;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Поставщик потоков с assets
 */
public class AssetStreamSource implements StreamProvider {

    private final AssetManager assets;

    public AssetStreamSource(AssetManager manager) {
        this.assets=manager;
    }

    @Override
    public void close() {

    }

    @Override
    public StreamArchive openArchive(final String name) {
        return new ArchiveStream(new ArchiveStream.StreamOpener() {
            @Override
            public InputStream openStream() throws IOException {
                return assets.open(name);
            }
        });
    }
}
