/*
 * Maps a record's _id and its typed columns between a row's ContentValues and the extras of a
 * Bundle or Intent. A subclass builds itself with the constructor for its source and extends
 * writeToValues. The static helpers use one encoding in all three: a Boolean as 1 or 0, a Date as
 * epoch milliseconds and a CompactDate as its integer form. In a Bundle or Intent a null is an
 * absent key; in ContentValues it is a key holding null.
 */
package app.cache.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;

import app.cache.check.CompactDate;

import java.util.Date;

/**
 * A table row with an _id, read from and written to ContentValues, a Bundle or an Intent. Bundle and
 * Intent keys are the prefix followed by the column name; a missing key reads as null. Values read
 * from a cursor row may arrive as Strings, so numbers are converted through ContentValues.
 */
public abstract class RecordBase {
    /**
     * Null when the source had no _id; it is public, so callers may also set it directly.
     */
    public Long id;

    protected RecordBase() {
    }

    protected RecordBase(Long id) {
        this.id = id;
    }

    /**
     * Read through getAsLong, so a String such as "42" from a cursor row becomes 42L.
     */
    protected RecordBase(ContentValues values) {
        this.id = getLong(values, BaseColumns._ID);
    }

    /**
     * With prefix "note." the key read is "note._id"; the prefix is joined with no separator. When
     * that key is absent, id stays null rather than 0.
     */
    protected RecordBase(Bundle bundle, String prefix) {
        this.id = getLong(bundle, prefix, BaseColumns._ID);
    }

    protected RecordBase(Intent intent, String prefix) {
        this.id = getLong(intent, prefix, BaseColumns._ID);
    }

    /**
     * Writes the id, including a null one; subclasses add their columns after calling this.
     */
    public void writeToValues(ContentValues values) {
        putLong(values, BaseColumns._ID, id);
    }

    /**
     * A new ContentValues filled by the most derived writeToValues, so the subclass's columns are
     * included along with _id.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        writeToValues(values);
        return values;
    }

    /**
     * Protected, so a subclass can write its own fields under the same prefix next to the id.
     */
    protected void writeIdToBundle(Bundle bundle, String prefix) {
        putLong(bundle, prefix, BaseColumns._ID, id);
    }

    protected void writeIdToIntent(Intent intent, String prefix) {
        putLong(intent, prefix, BaseColumns._ID, id);
    }

    public static String getString(ContentValues values, String key) {
        return values.getAsString(key);
    }

    public static Boolean getBoolean(ContentValues values, String key) {
        // Stored as 0/1; a cursor row gives "0"/"1", which ContentValues also reads as a Boolean.
        return values.getAsBoolean(key);
    }

    public static Long getLong(ContentValues values, String key) {
        return values.getAsLong(key);
    }

    public static Integer getInteger(ContentValues values, String key) {
        return values.getAsInteger(key);
    }

    /**
     * The column holds epoch milliseconds, as putDate writes them; a missing or null column gives
     * a null Date.
     */
    public static Date getDate(ContentValues values, String key) {
        Long time = values.getAsLong(key);
        return time != null ? new Date(time) : null;
    }

    /**
     * A missing column passes null on to CompactDate.fromInteger.
     */
    public static CompactDate getCompactDate(ContentValues values, String key) {
        return CompactDate.fromInteger(values.getAsInteger(key));
    }

    public static void putString(ContentValues values, String key, String value) {
        values.put(key, value);
    }

    /**
     * The key is always written, even when the value is null; true is stored as 1 and false as 0.
     */
    public static void putBoolean(ContentValues values, String key, Boolean value) {
        values.put(key, value != null ? (value ? 1 : 0) : null);
    }

    public static void putLong(ContentValues values, String key, Long value) {
        values.put(key, value);
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        values.put(key, value);
    }

    public static void putDate(ContentValues values, String key, Date value) {
        values.put(key, value != null ? value.getTime() : null);
    }

    /**
     * toInt is the inverse that getCompactDate reads back through fromInteger.
     */
    public static void putCompactDate(ContentValues values, String key, CompactDate value) {
        values.put(key, value != null ? value.toInt() : null);
    }

    public static String getString(Bundle bundle, String prefix, String key) {
        return bundle.getString(prefix + key);
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so containsKey is what tells an absent value
     * from a stored 0.
     */
    public static Long getLong(Bundle bundle, String prefix, String key) {
        return bundle.containsKey(prefix + key) ? bundle.getLong(prefix + key) : null;
    }

    public static Integer getInteger(Bundle bundle, String prefix, String key) {
        return bundle.containsKey(prefix + key) ? bundle.getInt(prefix + key) : null;
    }

    public static Date getDate(Bundle bundle, String prefix, String key) {
        Long time = getLong(bundle, prefix, key);
        return time != null ? new Date(time) : null;
    }

    public static CompactDate getCompactDate(Bundle bundle, String prefix, String key) {
        return CompactDate.fromInteger(getInteger(bundle, prefix, key));
    }

    public static String getString(Intent intent, String prefix, String key) {
        return intent.getStringExtra(prefix + key);
    }

    public static Long getLong(Intent intent, String prefix, String key) {
        // The default 0 is never returned, because hasExtra is checked first; an absent extra
        // reads as null.
        return intent.hasExtra(prefix + key) ? intent.getLongExtra(prefix + key, 0) : null;
    }

    public static Integer getInteger(Intent intent, String prefix, String key) {
        return intent.hasExtra(prefix + key) ? intent.getIntExtra(prefix + key, 0) : null;
    }

    public static Date getDate(Intent intent, String prefix, String key) {
        Long time = getLong(intent, prefix, key);
        return time != null ? new Date(time) : null;
    }

    public static CompactDate getCompactDate(Intent intent, String prefix, String key) {
        return CompactDate.fromInteger(getInteger(intent, prefix, key));
    }

    /**
     * A null value removes the key, so that it reads back as null.
     */
    public static void putString(Bundle bundle, String prefix, String key, String value) {
        bundle.putString(prefix + key, value);
    }

    /**
     * A null is stored by removing the key, so that containsKey is false and getLong gives null
     * back.
     */
    public static void putLong(Bundle bundle, String prefix, String key, Long value) {
        if (value != null) {
            bundle.putLong(prefix + key, value);
        } else {
            bundle.remove(prefix + key);
        }
    }

    public static void putInteger(Bundle bundle, String prefix, String key, Integer value) {
        if (value != null) {
            bundle.putInt(prefix + key, value);
        } else {
            bundle.remove(prefix + key);
        }
    }

    /**
     * Stored as milliseconds through putLong, so a null Date removes the key in the same way.
     */
    public static void putDate(Bundle bundle, String prefix, String key, Date value) {
        putLong(bundle, prefix, key, value != null ? value.getTime() : null);
    }

    /**
     * Stored as the integer form through putInteger, so a null removes the key.
     */
    public static void putCompactDate(Bundle bundle, String prefix, String key, CompactDate value) {
        putInteger(bundle, prefix, key, value != null ? value.toInt() : null);
    }

    public static void putString(Intent intent, String prefix, String key, String value) {
        intent.putExtra(prefix + key, value);
    }

    public static void putLong(Intent intent, String prefix, String key, Long value) {
        if (value != null) {
            // The cast unboxes the value so that the long overload of putExtra is chosen. Without
            // it, the Long would match the Serializable overload, and getLongExtra would then read
            // the default instead of the value.
            intent.putExtra(prefix + key, (long) value);
        } else {
            intent.removeExtra(prefix + key);
        }
    }

    public static void putInteger(Intent intent, String prefix, String key, Integer value) {
        if (value != null) {
            // The cast picks the int overload for the same reason, so getIntExtra finds the value.
            intent.putExtra(prefix + key, (int) value);
        } else {
            intent.removeExtra(prefix + key);
        }
    }

    /**
     * Milliseconds through the Intent putLong, so a null Date removes the extra.
     */
    public static void putDate(Intent intent, String prefix, String key, Date value) {
        putLong(intent, prefix, key, value != null ? value.getTime() : null);
    }

    /**
     * Goes through the Intent putInteger, so a null CompactDate removes the extra.
     */
    public static void putCompactDate(Intent intent, String prefix, String key, CompactDate value) {
        putInteger(intent, prefix, key, value != null ? value.toInt() : null);
    }
}
