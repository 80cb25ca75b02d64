/*
 * Holds one process-wide bitmap cache and one rotation registry. getInstance builds both on the
 * first call under a lock. The cache loads files through ImageFileLoader on AsyncTask's serial
 * executor, so loads run one at a time, and it is sized at a twentieth of the heap limit.
 */
package com.syrato.diary.core;

import android.content.Context;
import android.os.AsyncTask;

import app.cache.io.BitmapLoader;

public class ImageManager {

    private static final int CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 20);

    private static final Object LOCK = new Object();
    private static ImageManager instance;

    public static ImageManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ImageManager(context);
            }
        }

        return instance;
    }

    private final BitmapLoader cache;
    private final ImageRotationRegistry rotationRegistry = new ImageRotationRegistry();

    private ImageManager(Context context) {
        cache = new ImageFileLoader(context, AsyncTask.SERIAL_EXECUTOR);
        cache.setCacheSize(CACHE_SIZE);
    }

    public final BitmapLoader getCache() {
        return cache;
    }

    public ImageRotationRegistry getRotationRegistry() {
        return rotationRegistry;
    }

}
