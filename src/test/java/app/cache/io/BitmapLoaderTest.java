/*
 * Checks how BitmapLoader picks a power-of-two sample size for a requested size, and that a
 * repeated request is answered from its memory cache. Each image is written as a PNG to the app's
 * cache directory and read back through the loader.
 */
package app.cache.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules of BitmapLoader that the page's images rest on (job 13): sample size and memory cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Runnable::run runs each job at once on the calling thread, so only the result callback is
     * left for the main looper.
     */
    private final BitmapLoader loader = new BitmapLoader(new FileStreamSource(dir), Runnable::run);
    private final List<Bitmap> loaded = new ArrayList<>();

    private Bitmap load(String name, int w, int h, int reqWidth, int reqHeight) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        loader.load(name, reqWidth, reqHeight, (task, bitmap) -> loaded.add(bitmap));
        // Idling the main looper delivers the callback; the newest bitmap in the list is the one
        // just loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded.get(loaded.size() - 1);
    }

    @Test
    public void samplesByPowersOfTwoWhileBothSidesStayAboveTheRequest() throws Exception {
        loader.setCacheSize(1 << 20);
        // 800x600 for 100x100: halves 400x300 stay above 100 at samples 1 and 2, not at 4
        Bitmap sampled = load("wide.png", 800, 600, 100, 100);
        // Sample 4 gives 800 / 4 = 200 by 600 / 4 = 150.
        assertEquals(200, sampled.getWidth());
        assertEquals(150, sampled.getHeight());
        // only one side above the request: decoded whole
        assertEquals(800, load("strip.png", 800, 60, 100, 100).getWidth());

        // Same name and request as before, so the very bitmap decoded earlier must come back from
        // the cache.
        loader.load("wide.png", 100, 100, (task, bitmap) -> loaded.add(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(sampled, loaded.get(loaded.size() - 1));
    }
}
