/*
 * Stores two diary pages through ContentRepository, starts the diary with the agreement already
 * accepted, and reads back what the pager's current page shows. Yesterday's page gets a text item
 * and a PNG image item; today's page gets a text item. rows walks the current PageFragment's list
 * and collects the date label, each text and each loaded image's key. Pages fill in after
 * background loading, so StartTest.settleUntil runs the main looper repeatedly until those rows
 * match. The pages are stored and the repository closed before the activity is built, so its first
 * load already finds them.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.cache.check.CompactDate;
import app.cache.provider.ProviderUris;

import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.page.PageFragment;
import com.syrato.libtextstyle.TextFormatter;
import com.syrato.widget.LoadableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Job 5: stored pages, with their text and image items, are browsed by date in the pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiaryPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores a page with its items as the app does, and gives the page's id. */
    private static long storePage(ContentRepository repository, CompactDate date) {
        // insertPage's result is turned into a URI by resolveUri, and the new page's id is read
        // from that URI; only the date is given, the other two DiaryPage fields are null.
        return ProviderUris.getId(repository.resolveUri(repository.insertPage(new DiaryPage(null, date, null))));
    }

    private static void storeText(ContentRepository repository, long pageId, String text, long time) {
        // The plain text goes through TextFormatter into the stored string form that text items
        // hold.
        String stored = TextFormatter.toStoredString(new SpannableString(text), 1);
        // Text items carry no data stream, hence the null; the time is taken as epoch
        // milliseconds. Text items use type 1 here, while the image item below uses type 2.
        repository.insertContentItem(new ContentItem(null, pageId, 1, stored, new Date(time)), null);
    }

    /** The date, the texts and the keys of the images shown by the current page (none before it is shown). */
    private static List<String> rows(DiaryActivity activity) {
        // Returns an empty list while the diary fragment, its current page or that page's view is
        // missing, so a settleUntil condition fails and is retried rather than throwing.
        DiaryFragment diary = (DiaryFragment) activity.getSupportFragmentManager().findFragmentByTag("diary_fragment");
        PageFragment page = diary == null ? null : diary.getCurrentPage();
        if (page == null || page.getView() == null) {
            return List.of();
        }
        ListView list = page.requireView().findViewById(R.id.page_content_list);
        List<String> rows = new ArrayList<>();
        // The date label always comes first and is compared with the long date format of the
        // activity.
        rows.add(((TextView) page.requireView().findViewById(R.id.page_date)).getText().toString());
        // Only the children the ListView has laid out are visited, not every adapter item; the few
        // items used here fit on the 640dp-high screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            LoadableImageView image = list.getChildAt(i).findViewById(R.id.image);
            // A row with a text view counts as text. Other rows are image rows, counted only once
            // their drawable is set, so the rows match only after the image has loaded.
            if (text != null) {
                rows.add(text.getText().toString());
            } else if (image.getDrawable() != null) {
                // The image adapter's key is expected to be the stored file name, "1500.png".
                rows.add(image.getAdapter().getKey());
            }
        }
        return rows;
    }

    @Test
    public void storedPagesShowTheirItemsAndTodaysPageComesFirst() throws Exception {
        Calendar calendar = Calendar.getInstance();
        CompactDate today = new CompactDate(calendar);
        // The calendar stays on yesterday and is reused later for yesterday's expected date label.
        calendar.add(Calendar.DATE, -1);
        CompactDate yesterday = new CompactDate(calendar);

        // A 40 by 30 blue bitmap is encoded as PNG; its bytes become the image item's content.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        ContentRepository repository = new ContentRepository(app);
        // The finally block closes the repository even if an insert throws.
        try {
            long earlier = storePage(repository, yesterday);
            storeText(repository, earlier, "Yesterday's entry", 1000L);
            repository.insertContentItem(new ContentItem(null, earlier, 2, "1500.png", new Date(2000L)),
                    new ByteArrayInputStream(png.toByteArray()));
            storeText(repository, storePage(repository, today), "Today's entry", 3000L);
        } finally {
            repository.close();
        }

        // startAccepted stores the agreement as accepted, so the diary opens without the welcome
        // screen.
        ActivityController<DiaryActivity> controller = StartTest.startAccepted();
        DiaryActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.diary_pages);
        // Two pages are stored, and item 1 (the second) is current, which the rows below show to
        // be today's page.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        java.text.DateFormat format = android.text.format.DateFormat.getLongDateFormat(activity);
        List<String> todaysRows = List.of(format.format(new Date()), "Today's entry");
        StartTest.settleUntil(() -> todaysRows.equals(rows(activity)));

        // false moves the pager without the smooth-scroll animation.
        pager.setCurrentItem(0, false);
        List<String> yesterdaysRows = List.of(format.format(calendar.getTime()), "Yesterday's entry", "1500.png");
        StartTest.settleUntil(() -> yesterdaysRows.equals(rows(activity)));

        // a rotation stays on the page shown
        DiaryActivity rotated = controller.recreate().get();
        // recreate gives a new activity, so the rows are read from rotated and not from the old
        // instance.
        StartTest.settleUntil(() -> yesterdaysRows.equals(rows(rotated)));
    }
}
