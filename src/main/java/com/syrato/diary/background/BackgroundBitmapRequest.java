/*
 * Tracks one bitmap load for a background id at a given size and passes the result to every
 * registered callback. load queues the callback and starts a single load through the shared
 * BitmapLoader when none is pending. onResult keeps the bitmap, notifies the callbacks and resets
 * so that a later load starts again.
 */
package com.syrato.diary.background;

import android.net.Uri;

import app.cache.io.BitmapLoader;
import app.task.ObservableTask;

import com.syrato.diary.content.DiaryPagesProvider;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class BackgroundBitmapRequest implements ObservableTask.ResultObserver<android.graphics.Bitmap> {

    private final BackgroundKey key;
    /**
     * Weak references, so a waiting view can still be collected; collected callbacks are skipped
     * in onResult.
     */
    private final LinkedList<WeakReference<BitmapCallback>> callbacks = new LinkedList<>();
    private android.graphics.Bitmap bitmap;
    private boolean loading;


    BackgroundBitmapRequest(BackgroundKey key) {
        this.key = key;
    }

    public final android.graphics.Bitmap getBitmap() {
        return bitmap;
    }

    public void load(BitmapCallback callback) {
        callbacks.add(new WeakReference<>(callback));
        // While a load is pending, further calls only add their callback, so one request runs at
        // most one fetch at a time.
        if (!loading) {
            BitmapLoader cache = BackgroundManager.getCache();
            Uri uri = DiaryPagesProvider.getBackgroundUri(key.backgroundId);
            cache.load(uri.toString(), key.width, key.height, this);
            loading = true;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(ObservableTask<?, ?> task, android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
        // With a null bitmap no callback is notified, but the list is still cleared below.
        if (bitmap != null) {
            for (WeakReference<BitmapCallback> ref
                    : (LinkedList<WeakReference<BitmapCallback>>) callbacks.clone()) {
                BitmapCallback callback = ref.get();
                if (callback != null) {
                    callback.onBackgroundLoaded(this, this.bitmap);
                }
            }
        }
        callbacks.clear();
        loading = false;
    }


    public interface BitmapCallback {

        void onBackgroundLoaded(BackgroundBitmapRequest request, android.graphics.Bitmap bitmap);
    }
}
