/*
 * Keeps the picked image file and the latest export result. Once an export has produced a file,
 * getExportFile returns that file, so a later export rotates the copy rather than the original.
 * export posts a pending result, then runs an ImageExportTask on the application executor, which
 * posts the final result to the same LiveData.
 */
package com.syrato.diary.page.image;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syrato.diary.DiaryApplication;
import com.syrato.diary.core.ContentSaveController;

import java.io.File;

public class ImageExportViewModel extends AndroidViewModel {

    private final MutableLiveData<ImageExportResult> result = new MutableLiveData<>();

    private File sourcePath;

    public ImageExportViewModel(Application application) {
        super(application);
    }

    public File getExportFile() {
        ImageExportResult value = result.getValue();
        if (value != null && value.file != null) {
            return value.file;
        }
        return sourcePath;
    }

    public void setExportFile(File file) {
        sourcePath = file;
    }

    public void clearResult() {
        result.setValue(null);
    }

    public LiveData<ImageExportResult> getResult() {
        return result;
    }

    public void export(int rotation, boolean allowSubsampling) {
        final DiaryApplication app = (DiaryApplication) getApplication();
        File src = getExportFile();
        File dst = src;
        // Only an export from the picked file creates a new output, keeping its extension
        // ("page.png" gives "png"); later ones overwrite the earlier output in place.
        // setExportFile must have been called first, or src is null here.
        if (dst.equals(sourcePath)) {
            String srcText = src.getAbsolutePath();
            dst = ContentSaveController.createExportFile(app, srcText.substring(srcText.lastIndexOf('.') + 1));
        }
        // Publishes a result with no file and no error, which isPending() reports as true, while
        // the task is still running.
        result.postValue(new ImageExportResult(rotation));
        app.getExecutor().execute(new ImageExportTask(app, src, dst, rotation, allowSubsampling, result));
    }

}
