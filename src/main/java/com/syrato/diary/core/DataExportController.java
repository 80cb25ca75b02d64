package com.syrato.diary.core;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Holds a single ZipBackupTask that is created by newInstance; a fragment that the system makes
 * anew, after the process was ended, holds none.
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
     * between entries. A controller that the system made anew has no task left to cancel.
     */
    public void cancelExport() {
        if (exportTask != null) {
            exportTask.cancel(false);
        }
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
