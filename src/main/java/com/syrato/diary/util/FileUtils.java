package com.syrato.diary.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The extension, without the dot, that the content's MIME type has; a URI without a known
     * type gives the extension of its last path segment, or an empty string.
     */
    public static String getExtension(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        // getType gives null for an unknown type, and MimeTypeMap may know no extension for a
        // known one. Both fall back to the URI.
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        if (extension == null) {
            // This gives an empty string when the last segment has no extension.
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return extension;
    }
}
