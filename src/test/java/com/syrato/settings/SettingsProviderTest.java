/*
 * Checks SettingsProvider over the default shared preferences. A query returns one row with a
 * column for each key asked for. An update writes each value with its own type and returns how
 * many it wrote. A delete removes the keys given as selection arguments. Insert is refused.
 */
package com.syrato.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 31: the default preferences, read and written as a one-row table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsProviderTest {

    @Test
    public void returnsAndUpdatesTheDefaultPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("sync", true).putString("name", "x").commit();
        // The authority "settings" matches the content URI used below.
        SettingsProvider provider = Robolectric.setupContentProvider(SettingsProvider.class, "settings");
        Uri uri = Uri.parse("content://settings");

        try (Cursor c = provider.query(uri, new String[]{"sync", "name", "absent"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The boolean true comes back as the integer 1, and a key that is not stored gives a
            // null column.
            assertEquals(1, c.getInt(0));
            assertEquals("x", c.getString(1));
            assertTrue(c.isNull(2));
        }
        // Without a projection there is no row to build, and the answer is null.
        assertNull(provider.query(uri, null, null, null, null));

        ContentValues values = new ContentValues();
        values.put("sync", false);
        values.put("count", 5);
        values.put("time", 7L);
        // Three values are written, so the update returns 3, and each one is read back with the
        // getter for its own type.
        assertEquals(3, provider.update(uri, values, null, null));
        assertFalse(prefs.getBoolean("sync", true));
        assertEquals(5, prefs.getInt("count", 0));
        assertEquals(7L, prefs.getLong("time", 0));
        values.put("size", 1.5f);
        // A Float value makes the whole update call fail.
        assertThrows(Throwable.class, () -> provider.update(uri, values, null, null));

        // Keys to delete come from the selection arguments. Only "name" was stored, so the count
        // is 1.
        assertEquals(1, provider.delete(uri, null, new String[]{"name", "absent"}));
        assertFalse(prefs.contains("name"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, values));
    }
}
