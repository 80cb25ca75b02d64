/*
 * Immutable outcome of one image export: the file constructor leaves error null, the error
 * constructor leaves file null, and the rotation-only constructor leaves both null.
 */
package com.syrato.diary.page.image;

import java.io.File;

/**
 * The result of one export, with the rotation that was asked for.
 */
public class ImageExportResult {

    public final int rotation;

    public final File file;

    public final OutOfMemoryError error;

    public ImageExportResult(int rotation) {
        this.rotation = rotation;
        this.file = null;
        this.error = null;
    }

    public ImageExportResult(int rotation, File file) {
        this.rotation = rotation;
        this.file = file;
        this.error = null;
    }

    public ImageExportResult(int rotation, OutOfMemoryError error) {
        this.rotation = rotation;
        this.file = null;
        this.error = error;
    }

    /**
     * Also true when a null file or null error was passed to the other constructors.
     */
    public boolean isPending() {
        return file == null && error == null;
    }

}
