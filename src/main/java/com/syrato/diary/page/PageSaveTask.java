/*
 * Saves a page on a background task: a page without an id is inserted and gets the id parsed from
 * the resulting Uri, otherwise it is updated. The constructor sets the page's background to the
 * given default before the task runs, and the repository is closed whether the save succeeds or
 * fails.
 */
package com.syrato.diary.page;

import android.content.Context;
import android.net.Uri;

import app.cache.io.StreamUtils;
import app.cache.provider.ProviderUris;
import app.task.ObservableTask;

import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;

import java.lang.ref.WeakReference;

class PageSaveTask extends ObservableTask<Void, Void> {
    /**
     * Holds the application context weakly; if it has been collected, compute does nothing.
     */
    private final WeakReference<Context> contextRef;
    private final DiaryPage page;

    PageSaveTask(android.content.Context context, DiaryPage page, long defaultBackgroundId) {
        super();
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.page = page;
        // Mutates the page object passed in, replacing any background id it had.
        page.setBackgroundId(defaultBackgroundId);
    }

    @Override
    protected Void compute(Void... voids) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        final ContentRepository repository = new ContentRepository(context);
        try {
            if (page.id == null) {
                final Uri pageUri = repository.insertPage(page);
                // Only this task's page object receives the new id.
                page.id = ProviderUris.getId(repository.resolveUri(pageUri));
            } else {
                repository.updatePage(page);
            }
        } finally {
            StreamUtils.closeQuietly(repository);
        }
        return null;
    }
}
