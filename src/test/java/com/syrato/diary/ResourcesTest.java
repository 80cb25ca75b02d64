/*
 * Checks resources against what the code expects, without starting any activity. assertViews
 * inflates a layout under the app theme into a detached FrameLayout parent, then checks that each
 * listed id is found as an instance of the given type. A missing view fails too, since
 * isInstance(null) is false. Layouts from the libraries, such as the color picker, the calendar
 * page, the checkable message box, settings and sign-in, are checked the same way. The second test
 * maps each android:key in the settings XML to its element name, and the third lists and decodes
 * the assets.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.Ids;
import app.cache.Layouts;

import com.syrato.libcolorpicker.ColorPanelView;
import com.syrato.libcolorpicker.ColorPickerLayout;
import com.syrato.libcolorpicker.ColorPickerViewIds;
import com.syrato.libcolorpicker.ColorSliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Layouts hold the views their code looks up, as the types it casts to; settings and assets hold what the code reads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The AppCompat ContextThemeWrapper applies AppTheme, so theme attributes that the layouts
     * reference resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // The FrameLayout supplies the root's layout params; attachToRoot false leaves the
        // inflated view detached and returns it as the root.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    /** layout, then pairs of view id and the type its code casts the view to */
    private void assertViews(int layout, Object... idsAndTypes) {
        View root = inflate(layout);
        // The varargs alternate id and type, stepping by 2; an odd count would throw
        // ArrayIndexOutOfBoundsException on the missing last type.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            View v = root.findViewById((Integer) idsAndTypes[i]);
            // The failure message names the layout and the id, for example
            // "com.syrato.diary:layout/text_item com.syrato.diary:id/text".
            String name = context.getResources().getResourceName(layout) + " " + context.getResources().getResourceName((Integer) idsAndTypes[i]);
            assertTrue(name, ((Class<?>) idsAndTypes[i + 1]).isInstance(v));
        }
    }

    @Test
    public void layoutsHoldTheViewsTheirCodeCasts() {
        assertViews(R.layout.change_password_fragment, R.id.password_old, EditText.class, R.id.password_old_label, View.class,
                R.id.password_new, EditText.class, R.id.password_confirm, EditText.class, R.id.ok, Button.class, R.id.cancel, View.class);
        assertViews(R.layout.verify_password_fragment, R.id.password_enter, EditText.class, R.id.ok, Button.class);
        assertViews(R.layout.text_item, R.id.text, TextView.class);
        assertViews(R.layout.text_content_fragment, R.id.text, EditText.class);
        assertViews(R.layout.diary_fragment, R.id.diary_pages, ViewPager2.class);
        assertViews(R.layout.background_fragment, R.id.grid, GridView.class);
        assertViews(R.layout.sync_error_fragment, R.id.sync_error_details, TextView.class, R.id.sync_recovery_hint, TextView.class,
                R.id.sync_recovery_question, TextView.class, R.id.button_yes, View.class, R.id.button_no, View.class);
        assertViews(app.cache.R.layout.checkable_message_box, R.id.message_text, TextView.class, R.id.check_box, CheckBox.class);
        assertViews(Layouts.settings, Ids.fragmentContainer, ViewGroup.class);
        assertViews(Layouts.signIn, Ids.imageView, ImageView.class, Ids.messageView, TextView.class,
                Ids.signInButton, View.class, Ids.cancelButton, Button.class);
        assertViews(ColorPickerLayout.layoutColorPicker, ColorPickerViewIds.redRadio, RadioButton.class,
                ColorPickerViewIds.greenRadio, RadioButton.class, ColorPickerViewIds.blueRadio, RadioButton.class,
                ColorPickerViewIds.redValue, EditText.class, ColorPickerViewIds.greenValue, EditText.class,
                ColorPickerViewIds.blueValue, EditText.class, ColorPickerViewIds.hexValue, EditText.class,
                ColorPickerViewIds.colorSlider, ColorSliderView.class, ColorPickerViewIds.colorPanel, ColorPanelView.class,
                ColorPickerViewIds.oldColorView, View.class, ColorPickerViewIds.newColorView, View.class);
        // This layout's root is itself the TextView used for each drawer entry.
        assertTrue(inflate(R.layout.navigation_options_item) instanceof TextView);

        // CalendarPage walks 6 rows of 7 cells; CalendarView labels 7 weekday columns
        ViewGroup grid = inflate(com.syrato.libcalendar.R.layout.mc_calendar_page).findViewById(R.id.mc_calendar_page_grid);
        // The grid must have exactly 6 rows, each of exactly 7 cells. Every cell needs a TextView
        // day label, a circle and a track-views container.
        assertEquals(6, grid.getChildCount());
        for (int r = 0; r < 6; r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            assertEquals(7, row.getChildCount());
            for (int c = 0; c < 7; c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                assertTrue(cell.findViewById(R.id.mc_day_calendar_cell_day_label) instanceof TextView);
                assertNotNull(cell.findViewById(R.id.mc_day_calendar_cell_circle));
                assertNotNull(cell.findViewById(R.id.mc_day_calendar_cell_track_views));
            }
        }
    }

    @Test
    public void settingsHoldEachKeyTheCodeReadsWithItsType() throws Exception {
        // Maps each key string to the name of the element that declares it.
        Map<String, String> types = new HashMap<>();
        XmlResourceParser p = context.getResources().getXml(R.xml.settings);
        // Every parser event is visited until END_DOCUMENT; only start tags can carry the key.
        for (int e = p.next(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
            // The key is read as a resource reference in the android namespace. A key given as a
            // literal string, and every non-start-tag event, yields 0 and is skipped.
            int key = e == XmlResourceParser.START_TAG ? p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "key", 0) : 0;
            if (key != 0) {
                // Custom preferences appear under their full class name, framework ones under the
                // short name, as the asserts below expect.
                types.put(context.getString(key), p.getName());
            }
        }
        assertEquals("com.syrato.diary.settings.SyncDialogPreference", types.get(context.getString(R.string.pref_key_sync)));
        assertEquals("CheckBoxPreference", types.get(context.getString(R.string.pref_key_sync_automatically)));
        assertEquals("CheckBoxPreference", types.get(context.getString(R.string.pref_key_error_reporting)));
        assertEquals("ListPreference", types.get(context.getString(com.syrato.libcalendar.ResourceIdGroupB.firstDayOfWeekKey)));
        // The first-day-of-week list must offer exactly the values "1" and "2", in that order.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(context.getResources().getStringArray(R.array.first_day_of_week_values)));
    }

    @Test
    public void assetsHoldTheEightBackgroundsAndThePlaceholder() throws Exception {
        // list gives the names inside the folder in no stated order, so they are sorted before
        // comparing.
        String[] names = context.getAssets().list("backgrounds");
        Arrays.sort(names);
        // Exactly eight backgrounds are expected, named 0.png through 7.png.
        assertEquals(Arrays.asList("0.png", "1.png", "2.png", "3.png", "4.png", "5.png", "6.png", "7.png"), Arrays.asList(names));
        for (String name : new String[]{"backgrounds/0.png", "backgrounds/1.png", "backgrounds/2.png", "backgrounds/3.png",
                "backgrounds/4.png", "backgrounds/5.png", "backgrounds/6.png", "backgrounds/7.png", "image_not_found.png"}) {
            try (InputStream in = context.getAssets().open(name)) {
                // decodeStream returns null for data it cannot decode, so each asset must be a
                // readable image.
                assertNotNull(name, BitmapFactory.decodeStream(in));
            }
        }
        // The selection array needs one label for each BackgroundTarget constant.
        assertEquals(com.syrato.diary.background.BackgroundTarget.values().length, context.getResources().getStringArray(R.array.background_apply_selection).length);
    }
}
