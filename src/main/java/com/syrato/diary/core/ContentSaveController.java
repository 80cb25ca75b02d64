/*
 * Queues saves of diary content items and runs them one at a time as background tasks, starting
 * the next only when no task is running. A text item with a source uri first has its text loaded
 * by a TextLoadTask, which replaces the entry's data and clears its uri. Each entry is then
 * written by a SavePageTask and removed from the head of the queue once it succeeds. A failure
 * goes to handleError, which either asks the host activity for read-storage permission or, if
 * permission was already granted for that entry, shows a toast and drops the entry. The host must
 * implement PermissionRequester, since onAttach casts to it, and it answers through
 * onPermissionGranted or onReadFailed.
 */
package com.syrato.diary.core;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cache.check.Preconditions;
import app.task.ObservableTask;
import app.task.TextLoadTask;

import com.syrato.diary.R;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.LinkedList;

public class ContentSaveController extends Fragment {
    public interface PermissionRequester {
        void requestPermission(String permission);
    }

    /**
     * One queued save. data and uri change as the save moves forward, and permissionGranted
     * records that the read permission was granted for this entry.
     */
    private static class PendingSave {
        final DiaryPage page;
        final ContentItem item;
        String data;
        Uri uri;
        boolean permissionGranted;

        PendingSave(DiaryPage page, ContentItem item, String data, Uri uri) {
            this.page = page;
            this.item = item;
            this.data = data;
            this.uri = uri;
        }
    }

    /**
     * The head of the list is the save in progress or waiting for permission. It stays in the list
     * until it succeeds or is dropped, so a retry after a permission grant picks up the same
     * entry.
     */
    private final LinkedList<PendingSave> pendingSaves = new LinkedList<PendingSave>();
    private ContentSaveController.PermissionRequester listener;
    /**
     * Non-null while a load or save task is running; processNext checks it to keep to a single
     * task at a time.
     */
    private ObservableTask<?, ?> currentTask;

    /**
     * Loads text from the source uri. On success it keeps the loaded result as data and clears
     * uri, so the next pass goes to saveItem and does not load again.
     */
    private void saveFromUri(final PendingSave save) {
        Context context = Preconditions.requireNonNull(getContext());
        ObservableTask<Void, Pair<String, Exception>> task =
                new TextLoadTask(context, save.uri);
        task.addResultObserver(new ObservableTask.ResultObserver<Pair<String, Exception>>() {
            @Override
            public void onResult(ObservableTask<?, ?> task, Pair<String, Exception> result) {
                currentTask = null;
                if (result.second != null) {
                    handleError(result.second);
                } else {
                    save.data = Preconditions.requireNonNull(result.first);
                    save.uri = null;
                    processNext();
                }
            }
        });
        task.start();
        currentTask = task;
    }

    private void saveItem(final PendingSave save) {
        Context context = Preconditions.requireNonNull(getContext());
        ObservableTask<Void, Exception> task = new SavePageTask(context,
                save.page, save.item, save.data, save.uri);
        task.addResultObserver(new ObservableTask.ResultObserver<Exception>() {
            @Override
            public void onResult(ObservableTask<?, ?> task, Exception result) {
                currentTask = null;
                if (result != null) {
                    handleError(result);
                } else {
                    // The entry is removed only on success; on error it stays at the head so the
                    // permission and retry path can reuse it.
                    pendingSaves.removeFirst();
                    processNext();
                }
            }
        });
        task.start();
        currentTask = task;
    }

    /**
     * Names the file after the current time in milliseconds; for example, time 12345 and extension
     * "png" give "12345.png". The mkdirs result is ignored because the directory may already
     * exist.
     */
    public static File createExportFile(Context context, String extension) {
        long time = new Date().getTime();
        File result = ContentFileProvider.getOwnImageFile(context, time + "." + extension);
        Preconditions.ignore(result.getParentFile().mkdirs());
        return result;
    }

    private void handleError(Exception e) {
        // Only a SecurityException whose message mentions READ_EXTERNAL_STORAGE, or a
        // FileNotFoundException, is expected here; any other exception fails this check.
        Preconditions.requireTrue(e instanceof SecurityException ?
                e.getMessage().contains("READ_EXTERNAL_STORAGE") : e instanceof FileNotFoundException);

        // Permission is requested at most once per entry. A second failure after the grant is
        // reported as an unreadable file instead of asking again.
        if (Preconditions.requireNonNull(pendingSaves.peekFirst()).permissionGranted) {
            showFileReadError();
        } else {
            listener.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void showFileReadError() {
        Toast.makeText(getContext(), getText(R.string.file_read_error), Toast.LENGTH_LONG).show();
        pendingSaves.removeFirst();
        processNext();
    }

    /**
     * Does nothing while the queue is empty or a task is running. Each task's observer calls this
     * again when it finishes, so the queue drains one entry per pass.
     */
    private void processNext() {
        if (!pendingSaves.isEmpty() && currentTask == null) {
            PendingSave save = pendingSaves.get(0);
            // Text items with a source uri have their text loaded first
            if (save.item.getType() == 1 && save.uri != null) {
                saveFromUri(save);
            } else {
                saveItem(save);
            }
        }
    }

    public void onReadFailed() {
        showFileReadError();
    }

    public void onPermissionGranted() {
        // A queued entry is required. Because data and uri record how far the entry got, the retry
        // resumes at the failed step and does not reload text that was already loaded.
        Preconditions.requireNonNull(pendingSaves.peekFirst()).permissionGranted = true;
        processNext();
    }

    /**
     * The stored data is only a file name, chosen from the passed ownFile if given, otherwise from
     * the item's existing data, otherwise from a new time-named file whose extension comes from
     * the uri.
     */
    public void addFileItem(DiaryPage page, ContentItem item, Uri uri, File ownFile) {
        Preconditions.requireTrue(item.getType() == 2);
        if (ownFile == null) {
            Context context = Preconditions.requireNonNull(getContext());
            if (item.getData() == null) {
                Preconditions.requireTrue(uri != null);
                String ext = FileUtils.getExtension(context, uri);
                ownFile = ContentSaveController.createExportFile(context, ext);
            } else {
                ownFile = ContentFileProvider.getOwnImageFile(context, item.getData());
            }
        }
        pendingSaves.add(new PendingSave(page, item, ownFile.getName(), uri));
        processNext();
    }

    public void addTextItem(DiaryPage page, ContentItem item, String data, Uri uri) {
        Preconditions.requireTrue(item.getType() == 1);
        pendingSaves.add(new PendingSave(page, item, data, uri));
        processNext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ContentSaveController.PermissionRequester) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
