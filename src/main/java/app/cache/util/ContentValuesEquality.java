package app.cache.util;

import android.content.ContentValues;

import app.cache.check.Objects2;

/**
 * Compares ContentValues by content. A value may be a Long in one set and a String in the other, as
 * when one comes from a cursor row, so the values are compared as strings.
 */
public final class ContentValuesEquality {

    private ContentValuesEquality() {
    }

    public static boolean equal(ContentValues a, ContentValues b) {
        // Key sets must match exactly, so a key holding null differs from an absent key.
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            // getAsString gives "5" for both 5L and "5". A Boolean true gives "true", which
            // differs from a stored "1".
            if (!Objects2.equal(a.getAsString(key), b.getAsString(key))) {
                return false;
            }
        }
        return true;
    }

    public static boolean areEqual(ContentValues a, ContentValues b) {
        return equal(a, b);
    }
}
