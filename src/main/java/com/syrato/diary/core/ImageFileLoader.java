/*
 * Loads bitmaps from the "images" content directory through the BitmapLoader base, and turns a
 * missing file into a placeholder. When a read fails with FileNotFoundException, handleError
 * copies the bundled placeholder asset into that directory under the requested key and decodes the
 * copy, so later loads of the key find a real file. Other IO errors are rethrown unchanged.
 */
package com.syrato.diary.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import app.cache.io.BitmapLoader;
import app.cache.io.FileStreamSource;

import com.syrato.diary.content.ContentFileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

import static app.cache.check.Preconditions.requireTrue;
import static app.cache.io.StreamUtils.copyStream;

class ImageFileLoader extends BitmapLoader {

    /**
     * Held weakly so this loader, kept by the ImageManager singleton, does not pin the Context;
     * handleError returns null once it has been collected.
     */
    private final WeakReference<Context> contextRef;

    public ImageFileLoader(Context context, Executor executor) {
        super(new FileStreamSource(ContentFileProvider.getContentDir(context,
                        "com.syrato.diary.content.ContentFileProvider", "images")),
                executor);

        this.contextRef = new WeakReference<>(context);
    }

    @Nullable
    @Override
    @SneakyThrows
    protected Bitmap handleError(IOException error, String key) {
        if (!(error instanceof FileNotFoundException)) {
            throw error;
        }

        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // replace the missing image with a placeholder
        File destFile = new File(ContentFileProvider.getContentDir(context,
                "com.syrato.diary.content.ContentFileProvider", "images"), key);
        // Asserts that no file exists under this key before the placeholder is written there.
        requireTrue(!destFile.exists());
        FileOutputStream fos = new FileOutputStream(destFile);
        InputStream is = context.getAssets().open("image_not_found.png");
        copyStream(fos, is);
        return BitmapFactory.decodeFile(destFile.getAbsolutePath());
    }

}
