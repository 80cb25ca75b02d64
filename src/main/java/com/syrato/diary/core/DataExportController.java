package com.syrato.diary.core;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Holds a single ZipBackupTask that is created by newInstance, so the fragment is only usable when
 * built through that method.
 */
public class DataExportController extends Fragment {
    public static DataExportController newInstance(Context context, Uri file) {
        DataExportController fragment = new DataExportController();
        fragment.exportTask = new ZipBackupTask(context, file);
        return fragment;
    }

    private ZipBackupTask exportTask;

    /**
     * Passing false lets a running compute finish its current entry. The task checks isCancelled
     * between entries.
     */
    public void cancelExport() {
        exportTask.cancel(false);
    }

    public void startExport() {
        exportTask.execute();
    }

    /**
     * @return export task instance
     */
    public final ZipBackupTask getExportTask() {
        return exportTask;
    }
}
