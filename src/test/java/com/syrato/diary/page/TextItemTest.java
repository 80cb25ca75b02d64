/*
 * Exercises text items on the diary screen under Robolectric by chaining the real activities: the
 * diary starts the content editor, the editor starts the text style screen, and that screen starts
 * the colour picker. Each step forward is made with follow, which builds the next activity from
 * the intent the previous one started. Each step back is made with giveBack, which hands the
 * finished activity's result to the activity that started it, so a test has to close screens in
 * the reverse order it opened them. Database rows and the page's list are checked together through
 * assertStored, and the waits go through await because storage and list refresh finish
 * asynchronously. Error paths are checked through the report ErrorReporter keeps in preferences or
 * in its database.
 */
package com.syrato.diary.page;

import static com.syrato.diary.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrato.diary.DiaryActivity;
import com.syrato.diary.DiaryFragment;
import com.syrato.diary.R;
import com.syrato.diary.StartTest;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.libcolorpicker.ColorPickerActivity;
import com.syrato.libtextstyle.TextStyleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 7, 8, 9, 10, 15 and the text-display error dialog of job 35, through the diary screen as
 * the user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class TextItemTest {

    /**
     * Set by startDiary, which every test calls first; page() and list() read through it.
     */
    private DiaryActivity diary;

    private void startDiary() throws Exception {
        diary = StartTest.openDiary().get();
        // The page fragment and its view appear only after the activity is set up, so later
        // lookups would otherwise return null.
        await(() -> page() != null && page().getView() != null);
    }

    private PageFragment page() {
        DiaryFragment diaryFragment = (DiaryFragment) diary.getSupportFragmentManager().findFragmentByTag("diary_fragment");
        // Returns null while the diary fragment isn't attached, which the waits treat as not ready
        // yet.
        return diaryFragment == null ? null : diaryFragment.getCurrentPage();
    }

    private ListView list() {
        return page().getView().findViewById(R.id.page_content_list);
    }

    /** The started activity, built from the Intent the app started. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // peek leaves the intent in the queue so that giveBack can take it later. The class check
        // catches a click that opened a different screen.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished activity's result back to the activity that started it. */
    private static void giveBack(Activity from, Activity started) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // The started screen must already be finishing, so a button that failed to close it fails
        // here.
        assertTrue(started.isFinishing());
        shadowOf(from).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        settle();
    }

    private List<String> storedTexts() {
        List<String> texts = new ArrayList<>();
        try (Cursor c = diary.getContentResolver().query(DiaryPagesProvider.getContentsUri(),
                new String[]{"type", "data"}, null, null, "time ASC")) {
            while (c.moveToNext()) {
                // Every stored row must be of type 1, text; any other type fails the test.
                assertEquals(1, c.getInt(0));
                texts.add(c.getString(1));
            }
        }
        return texts;
    }

    private ContentActivity addText(String text) throws Exception {
        shadowOf(diary).clickMenuItem(R.id.action_add_content);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0); // text
        settle();
        // The editor is built from the intent the add dialog started, and it comes back still open
        // so the caller decides between saving and leaving.
        ContentActivity editor = follow(diary, ContentActivity.class);
        ((EditText) editor.findViewById(R.id.text)).setText(text);
        return editor;
    }

    /** Runs the app's work until the condition holds (40 rounds at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 40 settle rounds. A condition still false afterwards is left for the
        // caller's own assertion to report.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The texts stored in the database, and as many rows on the page. */
    private void assertStored(String... stored) throws InterruptedException {
        List<String> expected = Arrays.asList(stored);
        // Waits for both conditions, then asserts each one, so a timeout fails with the expected
        // and actual values shown.
        await(() -> storedTexts().equals(expected) && list().getCount() == expected.size());
        assertEquals(expected, storedTexts());
        assertEquals(expected.size(), list().getCount());
    }

    private View row(int position) throws InterruptedException {
        // Waits until the list has created a child at that position.
        await(() -> list().getChildCount() > position);
        return list().getChildAt(position);
    }

    private ContentActivity openRow(int position) throws Exception {
        // getItemIdAtPosition supplies the adapter's own id, which the click handler receives.
        list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
        return follow(diary, ContentActivity.class);
    }

    /** Opens TextStyleActivity from the text editor's menu. */
    private static TextStyleActivity openStyle(ContentActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_text_style);
        return follow(editor, TextStyleActivity.class);
    }

    /** Opens ColorPickerActivity from one of the style screen's colour buttons. */
    private static ColorPickerActivity openPicker(TextStyleActivity style, int button) {
        style.findViewById(button).performClick();
        return follow(style, ColorPickerActivity.class);
    }

    /** Picks a colour in ColorPickerActivity through its hex field and hands it back. */
    private static void pickColor(TextStyleActivity style, int button, String hex) throws Exception {
        ColorPickerActivity picker = openPicker(style, button);
        EditText field = picker.findViewById(R.id.color_picker_hex_value);
        field.setText(hex);
        // The done action commits the field's text; the bad-input test shows it is where the
        // picker checks and applies a value.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(picker).clickMenuItem(R.id.color_picker_ok);
        giveBack(style, picker);
    }

    @Test
    public void addTextItemShowsOnPageAndOpensForEditing() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        shadowOf(editor).clickMenuItem(R.id.content_save);
        giveBack(diary, editor);

        // Text is stored as HTML: one paragraph followed by a newline.
        assertStored("<p>Dear diary</p>\n");
        assertEquals("Dear diary", ((TextView) row(0).findViewById(R.id.text)).getText().toString());

        editor = openRow(0);
        EditText text = editor.findViewById(R.id.text);
        assertEquals("Dear diary", text.getText().toString());
        text.append(", again");
        shadowOf(editor).clickMenuItem(R.id.content_save);
        giveBack(diary, editor);
        assertStored("<p>Dear diary, again</p>\n");

        // Up leaves the editor cancelled: nothing changes
        editor = openRow(0);
        ((EditText) editor.findViewById(R.id.text)).setText("lost");
        // Up (android.R.id.home) leaves with a cancelled result, so giveBack still delivers it and
        // nothing is stored.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        giveBack(diary, editor);
        assertStored("<p>Dear diary, again</p>\n");
    }

    @Test
    public void styledSelectionIsKeptAfterSavingAndReopening() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        EditText text = editor.findViewById(R.id.text);
        // Selects "Dear", the first four characters, as the span to style.
        text.setSelection(0, 4);
        TextStyleActivity style = openStyle(editor);
        style.findViewById(R.id.action_bold).performClick();
        style.findViewById(R.id.action_italic).performClick();
        pickColor(style, R.id.text_style_foreground, "c00000");
        pickColor(style, R.id.text_style_background, "ffff80");
        style.findViewById(R.id.text_style_ok).performClick();
        // The style screen has to close back into the editor before the editor saves, or the saved
        // text would lack the styling.
        giveBack(editor, style);
        shadowOf(editor).clickMenuItem(R.id.content_save);
        giveBack(diary, editor);

        // Only "Dear" is wrapped in a span; " diary" stays plain.
        assertStored("<p><span style=\"font-size:18px;font-weight:bold;font-style:italic;color:#C00000;background-color:#FFFF80;\">Dear</span> diary</p>\n");
        assertStyled(((TextView) row(0).findViewById(R.id.text)).getText());
        // The same spans must come back both in the page's row and in the reopened editor.
        assertStyled(((EditText) openRow(0).findViewById(R.id.text)).getText());
    }

    @Test
    public void colorPickerPutsBackBadInputAndCancelKeepsTheColour() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        TextStyleActivity style = openStyle(editor);
        ColorPickerActivity picker = openPicker(style, R.id.text_style_foreground);
        EditText hex = picker.findViewById(R.id.color_picker_hex_value);
        EditText red = picker.findViewById(R.id.color_picker_red_value);
        assertEquals("000000", hex.getText().toString());
        // Five digits, a non-hex character and a signed value are each put back to the last good
        // value.
        for (String bad : new String[]{"12345", "12345g", "-10000"}) {
            hex.setText(bad);
            hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("000000", hex.getText().toString());
        }
        hex.setText("00FF00");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A valid entry is taken and shown in lower case.
        assertEquals("00ff00", hex.getText().toString());
        // Values above 255, negative values and non-numbers in a channel field are put back to the
        // channel's current value, 0 for red in 00ff00.
        for (String bad : new String[]{"256", "-1", "x"}) {
            red.setText(bad);
            red.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("0", red.getText().toString());
        }
        red.setText("255");
        red.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Red 255 on top of 00ff00 gives ffff00, so the channel fields and the hex field change
        // together.
        assertEquals("ffff00", hex.getText().toString());
        shadowOf(picker).clickMenuItem(R.id.color_picker_ok);
        giveBack(style, picker);
        // the picker keeps the alpha of the colour it was given: the editor's text colour
        Spanned preview = (Spanned) ((TextView) style.findViewById(R.id.text_styling)).getText();
        assertEquals(0xDEFFFF00, preview.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // cancelling the picker keeps the colour; cancelling the style screen keeps the text plain
        picker = openPicker(style, R.id.text_style_foreground);
        shadowOf(picker).clickMenuItem(R.id.color_picker_cancel);
        giveBack(style, picker);
        // The preview keeps the colour from the earlier OK after the picker is cancelled.
        preview = (Spanned) ((TextView) style.findViewById(R.id.text_styling)).getText();
        assertEquals(0xDEFFFF00, preview.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        style.findViewById(R.id.text_style_cancel).performClick();
        giveBack(editor, style);
        Spanned text = ((EditText) editor.findViewById(R.id.text)).getText();
        // A cancelled style screen leaves no character spans at all in the editor's text.
        assertEquals(0, text.getSpans(0, text.length(), CharacterStyle.class).length);
    }

    /** A touch down at the view's centre that moves to (x, y). */
    private static void drag(View view, float x, float y) {
        // The down event at the centre starts the gesture, so the move that follows is handled as
        // a drag to the given point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void colorPickerDraggedPastItsEdgesKeepsChannelsAndAlpha() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        TextStyleActivity style = openStyle(editor);
        ColorPickerActivity picker = openPicker(style, R.id.text_style_foreground);
        EditText hex = picker.findViewById(R.id.color_picker_hex_value);
        // the red slider past its bottom end, then the panel (blue across, green up) past its top right
        drag(picker.findViewById(R.id.color_picker_slider), 10, 5000);
        // Dragging past the slider's end clamps red to ff rather than going out of range.
        assertEquals("ff0000", hex.getText().toString());
        drag(picker.findViewById(R.id.color_picker_panel), 5000, -5000);
        // Past the panel's top-right corner, blue and green both clamp to ff, and red keeps its
        // slider value.
        assertEquals("ffffff", hex.getText().toString());
        shadowOf(picker).clickMenuItem(R.id.color_picker_ok);
        giveBack(style, picker);
        Spanned preview = (Spanned) ((TextView) style.findViewById(R.id.text_styling)).getText();
        // The alpha still comes from the editor's text colour after the drag.
        assertEquals(0xDEFFFFFF, preview.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void removeOneItemThenSeveralCheckedItems() throws Exception {
        startDiary();
        for (String text : new String[]{"one", "two", "three"}) {
            ContentActivity editor = addText(text);
            shadowOf(editor).clickMenuItem(R.id.content_save);
            giveBack(diary, editor);
        }
        assertStored("<p>one</p>\n", "<p>two</p>\n", "<p>three</p>\n");

        // long press, context menu "Remove"
        row(1).performLongClick();
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the context menu is Remove.
        shadowOf(menu).clickOnItem(1);
        settle();
        // The middle item, "two", is gone from both the table and the list.
        assertStored("<p>one</p>\n", "<p>three</p>\n");

        // check both rows, action mode "Remove"
        list().setItemChecked(0, true);
        list().setItemChecked(1, true);
        View decor = diary.getWindow().getDecorView();
        // The action mode and its Remove item appear only after the checks have been processed.
        await(() -> decor.findViewById(R.id.action_remove) != null);
        decor.findViewById(R.id.action_remove).performClick();
        settle();
        // With no arguments, both the table and the list must be empty.
        assertStored();
    }

    @Test
    public void textThatFailsToMeasureAsksToReportIt() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        shadowOf(editor).clickMenuItem(R.id.content_save);
        giveBack(diary, editor);
        assertStored("<p>Dear diary</p>\n");

        // a new row whose text has a span that fails to measure, as some styles do on some devices
        TextView text = list().getAdapter().getView(0, null, list()).findViewById(R.id.text);
        SpannableString broken = new SpannableString("Dear diary");
        // The span throws both when measuring and when drawing, so any layout of it fails.
        broken.setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                throw new IllegalStateException("bad span");
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                throw new IllegalStateException("bad span");
            }
        }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(broken);
        // Measuring at an exact width of 600 lays out the span and hits the exception. The row is
        // expected to fall back to the plain string and ask the user whether to report the error.
        text.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        settle();
        assertEquals("Dear diary", text.getText().toString());
        // The fallback text is no longer Spanned, so no span is left that could throw again.
        assertFalse(text.getText() instanceof Spanned);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(diary.getString(R.string.text_display_error_question), shadowOf(dialog).getMessage().toString());
        // The positive button sends the report; the check below accepts it either as still pending
        // or as stored after a failed send.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(reported("bad span"));
    }

    /** The report that ErrorReporter keeps until it is sent, or stores when sending failed. */
    private boolean reported(String text) {
        // An empty default means no report is pending.
        String pending = diary.getSharedPreferences("error_reporter", Context.MODE_PRIVATE).getString("message", "");
        if (pending.contains(text)) {
            return true;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(diary.getDatabasePath("com.example.util.ErrorReporter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT message FROM errors", null)) {
            while (c.moveToNext()) {
                if (c.getString(0).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void contentOfAnotherTypeIsLoggedAndRefused() throws Exception {
        startDiary();
        ContentActivity editor = addText("Dear diary");
        shadowOf(editor).clickMenuItem(R.id.content_save);
        ShadowActivity.IntentForResult next = shadowOf(diary).getNextStartedActivityForResult();
        // Type 3 is not a text item, and the diary is expected to throw IllegalArgumentException
        // while handling this result and to report it first.
        Intent result = shadowOf(editor).getResultIntent().putExtra("com.syrato.diary.contentitem.type", 3);
        try {
            shadowOf(diary).receiveResult(next.intent, Activity.RESULT_OK, result);
            // Reached only if no exception was thrown.
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(reported("IllegalArgumentException"));
        }
        settle();
        // The refused result stores nothing.
        assertStored();
    }

    @Test
    public void twoItemsSavedBeforeTheirNewPageHasAnId() throws Exception {
        startDiary();
        ContentActivity one = addText("one");
        // Both editors are opened before either one saves, so both saves happen while the new page
        // has no id yet.
        ContentActivity two = addText("two");
        shadowOf(one).clickMenuItem(R.id.content_save);
        shadowOf(two).clickMenuItem(R.id.content_save);
        ShadowActivity.IntentForResult first = shadowOf(diary).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult second = shadowOf(diary).getNextStartedActivityForResult();
        shadowOf(diary).receiveResult(first.intent, Activity.RESULT_OK, shadowOf(one).getResultIntent());
        // Both results are delivered back to back, with no settle between them.
        shadowOf(diary).receiveResult(second.intent, Activity.RESULT_OK, shadowOf(two).getResultIntent());
        settle();
        // the second save finds the page the first one inserted
        assertStored("<p>one</p>\n", "<p>two</p>\n");
        try (Cursor c = diary.getContentResolver().query(DiaryPagesProvider.getPagesUri(), null, null, null, null)) {
            // Exactly one page row: the second save reused the page that the first one created.
            assertEquals(1, c.getCount());
        }
    }

    private static void assertStyled(CharSequence text) {
        assertEquals("Dear diary", text.toString());
        Spanned spanned = (Spanned) text;
        StyleSpan[] styles = spanned.getSpans(0, 4, StyleSpan.class);
        // A single StyleSpan carries bold and italic together as BOLD_ITALIC, rather than two
        // separate spans.
        assertEquals(1, styles.length);
        assertEquals(Typeface.BOLD_ITALIC, styles[0].getStyle());
        // The span ends at index 4, just after "Dear".
        assertEquals(4, spanned.getSpanEnd(styles[0]));
        // The stored colours come back fully opaque.
        assertEquals(0xFFC00000, spanned.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFFFFFF80, spanned.getSpans(0, 4, BackgroundColorSpan.class)[0].getBackgroundColor());
        // From index 5 on, "diary" carries no StyleSpan.
        assertEquals(0, spanned.getSpans(5, 10, StyleSpan.class).length);
    }
}
