/*
 * Checks three things against the built app: that resource ids exposed as constants by library
 * classes resolve to the intended resources, that CompactDate round-trips through its packed int,
 * and that the SQL text from UniqueConstraint and Join is accepted by SQLite.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ResourceIds;
import app.cache.check.CompactDate;
import app.cache.schema.ColumnReference;
import app.cache.schema.Join;
import app.cache.schema.UniqueConstraint;

import com.syrato.libcalendar.ResourceIdGroupB;
import com.syrato.libcalendar.ResourceIdGroupC;
import com.syrato.libcolorpicker.ColorPickerLayout;
import com.syrato.libcolorpicker.ColorPickerMenu;
import com.syrato.libcolorpicker.ColorSliderAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resource table and the rules of the first classes in the build. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void literalIdsNameTheResourcesTheirUsersNeed() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getResourceName returns package:type/name, so each assertion ties a constant to one
        // named resource of the app package.
        assertEquals("com.syrato.diary:layout/color_picker_activity", res.getResourceName(ColorPickerLayout.layoutColorPicker));
        assertEquals("com.syrato.diary:menu/color_picker", res.getResourceName(ColorPickerMenu.menuColorPicker));
        // This constant is a string resource whose value is the key text itself.
        assertEquals("first_day_of_week", res.getString(ResourceIdGroupB.firstDayOfWeekKey));
        assertEquals("com.syrato.diary:style/mc_alt_green", res.getResourceName(ResourceIdGroupC.saturdayStyle));
        assertEquals("com.syrato.diary:style/mc_alt_red", res.getResourceName(ResourceIdGroupC.sundayStyle));
        assertEquals("com.syrato.diary:attr/sliderOrientation", res.getResourceName(ColorSliderAttributes.styleableSliderAttrs[0]));
        assertEquals("com.syrato.diary:attr/transitionDuration", res.getResourceName(ResourceIds.LOADABLE_IMAGE_VIEW_ATTRS[0]));
        // The app's R and the library's R must agree on this id.
        assertEquals(R.id.action_bold, com.syrato.libtextstyle.R.id.action_bold);
    }

    @Test
    public void compactDateRoundTripsThroughItsPackedInt() {
        CompactDate date = new CompactDate(20241231);
        assertEquals(2024, date.getYear());
        assertEquals(12, date.getMonth());
        assertEquals(31, date.getDay());
        assertEquals(20241231, date.toInt());
        // Equality is checked both ways: against an object built from the three fields, and
        // against null, which must give false rather than throw.
        assertEquals(new CompactDate(2024, 12, 31), date);
        assertTrue(!date.equals(null));
    }

    @Test
    public void joinAndUniqueClausesAreAcceptedBySqlite() {
        // create(null) makes an in-memory database that is gone once it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The unique clause is spliced into the column list, so it must be valid as a table
        // constraint.
        db.execSQL("CREATE TABLE pages (_id INTEGER PRIMARY KEY, date INTEGER, "
                + UniqueConstraint.unique(new String[]{"date"}) + ")");
        db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY, pageid INTEGER, data TEXT)");
        db.execSQL("INSERT INTO pages VALUES (1, 20240101)");
        db.execSQL("INSERT INTO content VALUES (5, 1, 'x')");
        // The join's string form follows FROM; page 1 matches content row 5 through pageid 1, so
        // the first row must carry 'x'.
        Join join = new Join("JOIN", ColumnReference.parse("pages._id"), ColumnReference.parse("content.pageid"));
        try (Cursor c = db.rawQuery("SELECT content.data FROM " + join, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("x", c.getString(0));
        }
        db.close();
    }
}
