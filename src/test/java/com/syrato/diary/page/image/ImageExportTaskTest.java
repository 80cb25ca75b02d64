/*
 * Writes a 3 by 2 PNG in which each pixel has its own color, runs ImageExportTask synchronously
 * for each quarter-turn rotation, and checks every output pixel against the source pixel the turn
 * should bring there. A second test gives the task a missing source and a result that already
 * holds a value, and expects the task to clear it. Both tests idle the main looper before reading
 * the LiveData, because the result arrives there.
 */
package com.syrato.diary.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The rotation of a non-square bitmap (job 14) on the RenderScript path that the export takes from
 * API 21 on: RotationScript's kernels over the runtime's allocations (stubs/ stands in for the
 * runtime). 180 degrees is two quarter turns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExportTaskTest {

    private static final int W = 3;
    private static final int H = 2;

    /**
     * Red grows by 40 per column and green by 100 per row, so all six pixels differ; for example
     * (2,1) is rgb(80,100,255), and a pixel moved to the wrong place fails the comparison.
     */
    private static int color(int x, int y) {
        return Color.rgb(40 * x, 100 * y, 255);
    }

    @Test
    public void turnsEachPixelToItsPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getCacheDir(), "source.png");
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) for (int y = 0; y < H; y++) bitmap.setPixel(x, y, color(x, y));
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (int rotation : new int[]{90, 180, 270}) {
            File target = new File(context.getCacheDir(), rotation + ".png");
            MutableLiveData<ImageExportResult> result = new MutableLiveData<>();
            new ImageExportTask(context, source, target, rotation, false, result).run();
            // Runs the main-thread work the task posted, so result holds its value before the
            // assertion reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(target, result.getValue().file);

            Bitmap turned = BitmapFactory.decodeFile(target.getPath());
            // Quarter turns swap the sides, so 90 and 270 give a picture 2 wide, while 180 keeps
            // the width of 3.
            assertEquals(rotation == 180 ? W : H, turned.getWidth());
            for (int x = 0; x < turned.getWidth(); x++) {
                for (int y = 0; y < turned.getHeight(); y++) {
                    // Maps each output pixel back to its source pixel. At 90 degrees, output (0,0)
                    // takes color(0, H-1), which is source (0,1): the bottom-left corner moves to
                    // the top-left, a clockwise turn. At 270, output (0,0) takes source (2,0).
                    int expected = rotation == 90 ? color(y, H - 1 - x)
                            : rotation == 270 ? color(W - 1 - y, x) : color(W - 1 - x, H - 1 - y);
                    assertEquals(rotation + "° at " + x + "," + y, expected, turned.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void aMissingSourceEndsTheRunningExport() {
        Context context = RuntimeEnvironment.getApplication();
        File missing = new File(context.getCacheDir(), "missing.png");
        // The result starts out non-null, as it would during an export already running, so
        // assertNull shows that the failing run resets it and does not just leave it alone.
        MutableLiveData<ImageExportResult> result = new MutableLiveData<>(new ImageExportResult(90));
        new ImageExportTask(context, missing, new File(context.getCacheDir(), "out.png"), 90, true, result).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.getValue());
    }
}
