/*
 * Writes a file in the background and reports success as a Boolean. The bitmap constructor sets
 * only bitmap, which is encoded as PNG at quality 100. The stream constructor sets only input,
 * whose bytes are copied as they are. Streamed data is then checked by decoding just the image
 * bounds from the written file.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapWriteTask extends ObservableTask<Void, Boolean> {

    private final File file;
    private Bitmap bitmap;
    private InputStream input;

    public BitmapWriteTask(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    public BitmapWriteTask(File file, InputStream input) {
        this.file = file;
        this.input = input;
    }

    @Override
    protected Boolean compute(Void... params) {
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            else {
                byte[] buff=new byte[4096];
                int n;
                while ((n=input.read(buff))>=0) stream.write(buff,0,n);
            }
            // Closing inside the try lets a failure in the final buffered flush reach the catch
            // and return false.
            stream.close();
        } catch (IOException ex) {
            // Any IOException while opening, writing or closing the file yields false. Failures
            // while closing again below are ignored.
            return Boolean.FALSE;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
            // The input stream is closed on every path, including failure, so the caller must not
            // reuse it.
            if (input!=null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }
        // Only streamed bytes are validated; output from compress is not re-read.
        if (input==null) return Boolean.TRUE;
        // проверить что файл содержит изображение
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.outWidth = 0;
        options.outHeight = 0;
        // With inJustDecodeBounds only the header is read. If the file is not a decodable image
        // the sizes stay non-positive and false is returned.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
