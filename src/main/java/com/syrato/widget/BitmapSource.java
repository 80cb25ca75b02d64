/*
 * Loads one keyed bitmap asynchronously through a BitmapLoader at a requested maximum size,
 * optionally rotates it, and notifies registered observers when it is ready. A new load cancels
 * the previous one. A result that arrives already recycled triggers one reload at the same size.
 */
package com.syrato.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import app.cache.check.Preconditions;
import app.cache.io.BitmapLoader;
import app.task.ObservableTask;
import androidx.core.os.CancellationSignal;

public class BitmapSource extends ChangeNotifier {

    private final BitmapLoader loader;
    private final String key;
    private boolean reloading;

    private Bitmap bitmap;
    private int rotation;
    private int requestedHeight;
    private int requestedWidth;
    private CancellationSignal loadTask;

    public BitmapSource(BitmapLoader loader, String key) {
        this(loader, key, 0);
    }

    public BitmapSource(BitmapLoader loader, String key, int rotation) {
        this.loader = loader;
        this.key = key;
        this.rotation = rotation;
    }

    public void cancelLoad() {
        if (loadTask != null) loadTask.cancel();
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final String getKey() {
        return key;
    }

    /**
     * The previous bitmap is dropped before the new request, so getBitmap returns null until the
     * loader delivers.
     */
    public void load(int maxWidth, int maxHeight) {
        if (loadTask != null) loadTask.cancel();
        bitmap = null;

        requestedWidth = maxWidth;
        requestedHeight = maxHeight;
        loadTask = new CancellationSignal();
        loader.loadWithHandle(key, maxWidth, maxHeight, new BitmapCallback(), loadTask);
        // Cleared after the request so that a normal load starts with no reload pending;
        // onBitmapLoaded sets it again when it is the caller doing the reload.
        reloading = false;
    }

    protected void onBitmapLoaded(Bitmap source) {
        if (source.isRecycled()) {
            bitmap = null;
            // A second recycled result right after a reload fails this check instead of reloading
            // again.
            Preconditions.requireTrueWithInfo(!reloading, "201711301843");

            load(requestedWidth, requestedHeight);
            reloading = true;

        } else if (rotation != 0) {
            int w = source.getWidth();
            int h = source.getHeight();
            int vw = w;
            int vh = h;

            // Each OutOfMemoryError halves the target size and retries until a copy fits or a side
            // reaches 0. For example, a 1000x800 source first tries full size, then is scaled into
            // 500x400 rotated about (250,200), then into 250x200.
            while (true) {
                final Matrix m = new Matrix();
                if (vw != w) {
                    final RectF targetRect = new RectF(0, 0, w, h);
                    final RectF viewRect = new RectF(0, 0, vw, vh);
                    m.setRectToRect(targetRect, viewRect, Matrix.ScaleToFit.FILL);
                }
                // This is integer division, so an odd width such as 1001 gives a pivot of 500.
                final float px = vw / 2;
                final float py = vh / 2;
                m.postRotate(rotation, px, py);

                try {
                    this.bitmap = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
                } catch (OutOfMemoryError e) {
                    this.bitmap = null;
                    vw = (int) px;
                    vh = (int) py;
                }
                // The source is recycled either way. If every size failed, bitmap stays null, yet
                // observers are still notified.
                if (this.bitmap != null || vw <= 0 || vh <= 0) {
                    source.recycle();
                    break;
                }
            }
            notifyChanged();

        } else {
            bitmap = source;
            notifyChanged();
        }
    }

    public final int getRequestedHeight() {
        return requestedHeight;
    }

    public final int getRequestedWidth() {
        return requestedWidth;
    }

    private class BitmapCallback implements ObservableTask.ResultObserver<Bitmap> {

        @Override
        public void onResult(ObservableTask<?, ?> task, Bitmap result) {
            // Null results are ignored, which leaves bitmap null and observers unnotified.
            if (result != null) onBitmapLoaded(result);
        }
    }
}
