package app.cache.io;

import java.io.Closeable;

/**
 * Поставляет архивы потоков по имени
 */
public interface StreamProvider extends Closeable {

    /**
     * Открыть архив потоков по имени
     */
    StreamArchive openArchive(String path);
}
