package com.syrato.diary.page.image;

import java.io.File;

/**
 * The result of one export; requestId holds the rotation that was asked for.
 */
public class ImageExportResult {

    public final int requestId;

    public final File file;

    public final OutOfMemoryError error;

    public ImageExportResult(int requestId) {
        this.requestId = requestId;
        this.file = null;
        this.error = null;
    }

    public ImageExportResult(int requestId, File file) {
        this.requestId = requestId;
        this.file = file;
        this.error = null;
    }

    public ImageExportResult(int requestId, OutOfMemoryError error) {
        this.requestId = requestId;
        this.file = null;
        this.error = error;
    }

    /**
     * True only when neither a file nor an error is set, that is, for the result posted while the
     * export is pending.
     */
    public boolean isSuccess() {
        return file == null && error == null;
    }

}
