package app.cache.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Набор потоков данных, открываемых по индексу
 */
public interface StreamArchive extends Closeable {

    /**
     * Данные, связанные с потоком по индексу
     */
    Object get(int index) throws IOException;

    /**
     * @return количество потоков данных архива
     */
    int getCount();

    /**
     * Получить поток чтения данных. Если этот поток больше не нужен, его обязательно закрыть.
     */
    InputStream openStream(int index) throws IOException;

}
