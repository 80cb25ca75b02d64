package app.cache.io;

import android.content.ContentProviderClient;
import android.database.Cursor;

import app.cache.check.Preconditions;
import app.cache.check.ProviderClients;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Набор полезных методов для потоков
 */
public class StreamUtils {

    /**
     * Закрыть провайдер
     */
    @SuppressWarnings("deprecation")
    public static void closeProvider(ContentProviderClient client){
        // A null client is ignored, and a failed release is only logged, so cleanup code keeps
        // going.
        if (client!=null)
            try {
               ProviderClients.release(client);
            }
            catch (Throwable ex){
                Preconditions.logException(ex);
            }
    }

    /**
     * Закрыть навигацию по результатам
     */
    public static void closeCursor(Cursor cursor){
        if (cursor !=null)
            try {
              cursor.close();
            }
            catch (Throwable ex){
                Preconditions.logException(ex);
            }
    }

    /**
     * Закрыть поток, записав ошибку в лог
     */
    public static void closeQuietly(Closeable closeable){
        // Catches every Throwable, including errors, and logs it instead of throwing.
        if (closeable !=null)
            try {
                closeable.close();
            }
            catch (Throwable ex){
                Preconditions.logException(ex);
            }
    }

    /**
     * Скопировать входной поток в выходной и закрыть оба
     */
    public static void copyStream(OutputStream stm, InputStream inp) throws IOException {
       // Both streams are always closed, even on failure, so the caller must not reuse them. A
       // failure while closing the output after the copy is thrown, so data lost in a final flush
       // is reported.
       try {
           byte[] buff=new byte[1024*4];
           int n;
           while ((n=inp.read(buff))!=-1){
                if (n>0)
                stm.write(buff,0,n);
           }
           stm.close();
       }
       finally {
           closeQuietly(inp);
           closeQuietly(stm);
       }
    }
}
