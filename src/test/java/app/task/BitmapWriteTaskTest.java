/*
 * Checks that BitmapWriteTask copies a stream byte for byte into a file and reports whether that
 * file decodes as an image.
 */
package app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** BitmapWriteTask's stream path: the stream is copied to the file, which must then decode as an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapWriteTaskTest {

    @Test
    public void copiesTheStreamAndChecksThatItIsAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2 by 1 PNG kept as bytes, so the written file can be compared with it exactly.
        Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.png");

        assertEquals(Boolean.TRUE, new BitmapWriteTask(file, new ByteArrayInputStream(png.toByteArray())).executeSync());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));
        // Text bytes do not decode as an image, so the task returns FALSE for them.
        assertEquals(Boolean.FALSE, new BitmapWriteTask(file, new ByteArrayInputStream("text".getBytes())).executeSync());
    }
}
