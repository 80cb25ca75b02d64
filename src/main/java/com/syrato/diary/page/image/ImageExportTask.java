/*
 * Decodes an image file, rotates it and writes the rotated bitmap to a target file, posting the
 * outcome to a LiveData shared with its creator. run() drives decode, rotation and write;
 * decodeSource and rotateWithRetry each clear the ImageManager cache and retry once on
 * OutOfMemoryError, and if that still fails run() decodes again at a doubled sample size when
 * subsampling is allowed. The posted value is null for an unreadable source or a failed write, a
 * result with the target on success, or one carrying the error.
 */
package com.syrato.diary.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import androidx.lifecycle.MutableLiveData;

import app.task.BitmapWriteTask;

import com.syrato.diary.RotationScript;
import com.syrato.diary.core.ImageManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageExportTask implements Runnable {

    /**
     * Held weakly; once the context is collected, decodeSource rethrows its error and
     * rotateWithRetry throws a fresh OutOfMemoryError, and run() handles both like any memory
     * failure.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Reused for every decode attempt, so an inSampleSize raised by run() carries into the next
     * try; inScaled false decodes at the file's own pixel size with no density scaling.
     */
    private final BitmapFactory.Options decodeOptions;
    private final File source;
    private final File target;
    private final int rotation;
    private final boolean allowSubsampling;
    private final MutableLiveData<ImageExportResult> result;

    public ImageExportTask(Context context,
                           File source,
                           File target,
                           int rotation,
                           boolean allowSubsampling,
                           MutableLiveData<ImageExportResult> result) {
        this.contextRef = new WeakReference<>(context);
        this.source = source;
        this.target = target;
        this.rotation = rotation;
        this.allowSubsampling = allowSubsampling;
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inScaled = false;
        this.result = result;
    }

    /**
     * Returns null when BitmapFactory cannot decode the file. After a first OutOfMemoryError the
     * image cache is cleared and the decode is tried once more; a second error reaches run().
     */
    private Bitmap decodeSource() {
        try {
            return BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
        } catch (OutOfMemoryError e) {
            Context context = contextRef.get();
            if (context == null) {
                throw e;
            }
            ImageManager.getInstance(context)
                    .getCache()
                    .clearCache();
            return BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
        }
    }

    /**
     * A 180-degree turn is done as two 90-degree steps, recycling the source after the first; any
     * other angle is a single step on the source, which run() recycles afterwards if the step did
     * not.
     */
    private Bitmap rotate(Context context, Bitmap source) {
        int actualRotation = rotation;
        Bitmap rotatedBitmap;
        if (actualRotation == 180) {
            rotatedBitmap = rotateBitmap(context, source, 90);
            source.recycle();
            actualRotation = 90;
        } else {
            rotatedBitmap = source;
        }
        return rotateBitmap(context, rotatedBitmap, actualRotation);
    }

    private Bitmap rotateWithRetry(Bitmap source) {
        Context context = contextRef.get();
        if (context == null) {
            throw new OutOfMemoryError();
        }
        try {
            return rotate(context, source);
        } catch (OutOfMemoryError e) {
            ImageManager.getInstance(context)
                    .getCache()
                    .clearCache();
            // The source may already be recycled by the first attempt; then run() gets the error.
            if (source.isRecycled()) {
                throw e;
            }
            return rotate(context, source);
        }
    }

    private Bitmap rotateBitmap(Context context, Bitmap bitmap, int angle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return rotateWithRenderScript(context, bitmap, angle);
        }
        return rotateWithMatrix(bitmap, angle);
    }

    /**
     * Recycles the input bitmap once it is bound to the input allocation, so callers must not use
     * it afterwards. The output swaps width and height (800×600 becomes 600×800); 90 runs rotate90
     * and any other angle runs rotate270. The RenderScript context is destroyed even when an error
     * is thrown.
     */
    static Bitmap rotateWithRenderScript(Context context, Bitmap bitmap, int rotationAngle) {
        RenderScript renderScript = RenderScript.create(context);
        try {
            RotationScript rotationScript = new RotationScript(renderScript);
            rotationScript.setWidth(bitmap.getWidth());
            rotationScript.setHeight(bitmap.getHeight());
            rotationScript.setInput(Allocation.createFromBitmap(renderScript,
                    bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT));
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();
            bitmap.recycle();
            Bitmap rotatedBitmap = Bitmap.createBitmap(height, width, config);
            Allocation rotatedAllocation = Allocation.createFromBitmap(renderScript,
                    rotatedBitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            if (rotationAngle == 90) {
                rotationScript.rotate90(rotatedAllocation, rotatedAllocation);
            } else {
                rotationScript.rotate270(rotatedAllocation, rotatedAllocation);
            }
            rotatedAllocation.copyTo(rotatedBitmap);
            return rotatedBitmap;
        } finally {
            renderScript.destroy();
        }
    }

    /**
     * Rotates about the centre, and createBitmap sizes the result to the rotated bounds, so
     * 800×600 at 90 degrees gives 600×800; the input is left for the caller to recycle.
     */
    static Bitmap rotateWithMatrix(Bitmap bitmap, int angle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cx = width / 2;
        int cy = height / 2;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, cx, cy);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Runs the write on the calling worker thread; run() posts the target only when this returns
     * true.
     */
    private boolean saveToFile(Bitmap bitmap) {
        return new BitmapWriteTask(target, bitmap).executeSync();
    }

    @Override
    public void run() {
        Bitmap source = null;
        Bitmap rotated = null;
        // After running out of memory, decoding is retried with a doubled sample size
        while (true) {
            try {
                source = decodeSource();
                if (source == null) {
                    // A missing or unreadable source ends the export with no result.
                    result.postValue(null);
                    return;
                }
                rotated = rotateWithRetry(source);
            } catch (OutOfMemoryError e) {
                // Sample sizes go 0 (the default), 2, 4 and so on: 1024 still passes and doubles
                // to 2048, and the next error posts the failure, 12 decode attempts in all.
                // Without subsampling the first error is posted at once.
                if (allowSubsampling && decodeOptions.inSampleSize <= 1024) {
                    decodeOptions.inSampleSize = decodeOptions.inSampleSize == 0 ? 2 : decodeOptions.inSampleSize * 2;
                } else {
                    result.postValue(new ImageExportResult(rotation, e));
                    return;
                }
            } finally {
                // Runs on every path, the early returns included, so the decoded bitmap is freed
                // whether rotation succeeded, failed or already recycled it.
                if (source != null && !source.isRecycled()) {
                    source.recycle();
                }
                source = null;
            }
            // Still null only after a caught OutOfMemoryError, so the loop decodes again with the
            // larger sample size.
            if (rotated != null) {
                // A failed write ends the export with no result, as a missing source does.
                if (saveToFile(rotated)) {
                    result.postValue(new ImageExportResult(rotation, target));
                } else {
                    result.postValue(null);
                }
                rotated.recycle();
                return;
            }
        }
    }

}
