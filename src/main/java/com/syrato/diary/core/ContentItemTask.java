/*
 * Deletes one content item from the repository on a background task. The application context is
 * held weakly; if it has been collected by the time compute runs, nothing is deleted and the task
 * still returns null.
 */
package com.syrato.diary.core;

import android.content.Context;

import app.cache.io.StreamUtils;
import app.task.ObservableTask;

import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;

import java.lang.ref.WeakReference;

public class ContentItemTask extends ObservableTask<Void, Void> {
    private final WeakReference<Context> contextRef;
    private final ContentItem item;

    public ContentItemTask(Context context, ContentItem item) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.item = item;
    }

    @Override
    protected Void compute(Void... params) {
        Context context = contextRef.get();
        if (context == null) return null;
        ContentRepository repo = new ContentRepository(context);
        try {
            repo.deleteContentItem(item);
        } finally {
            // The repository is closed even when deleteContentItem throws, so its resources are
            // not left open after a failed delete.
            StreamUtils.closeQuietly(repo);
        }
        return null;
    }
}
