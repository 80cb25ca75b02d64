/*
 * Exercises the background feature end to end under Robolectric with native graphics, so decoded
 * bitmaps carry real pixels. Setup records a reference colour for each of the eight bundled
 * assets, opens the diary and waits until a default is stored and the page shows a bitmap. Views
 * are judged by the centre pixel of the bitmap they show and compared with those reference
 * colours. choose builds the background screen from the intent the diary started, drives its grid
 * and target dialog, then hands the result back to the diary through receiveResult. The last test
 * serves a picked image from its own provider.
 */
package com.syrato.diary.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.cache.check.CompactDate;

import com.syrato.diary.DiaryActivity;
import com.syrato.diary.DiaryFragment;
import com.syrato.diary.R;
import com.syrato.diary.StartTest;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.widget.BackgroundImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Jobs 17 to 19: the predefined backgrounds seeded on the first start with asset 6 as the default,
 * a background chosen from the page menu for this page, new pages or all pages, and an own image
 * added from a picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Colour of each bundled asset at pixel (16, 16), indexed by asset number, so assets[6] is the
     * colour of the default background.
     */
    private final int[] assets = new int[8];
    private DiaryActivity diary;
    /**
     * The intent the diary started for the background screen; choose passes it back to
     * receiveResult so the diary can match the answer to its request.
     */
    private Intent started;

    @Before
    public void startDiary() throws Exception {
        // Decodes 0.png to 7.png straight from the assets, which gives reference colours that do
        // not depend on how the app loads them.
        for (int i = 0; i < 8; i++) {
            assets[i] = BitmapFactory.decodeStream(context.getAssets().open("backgrounds/" + i + ".png")).getPixel(16, 16);
        }
        diary = StartTest.openDiary().get();
        // The && short-circuits in order. The default id must be in the background_manager
        // preferences first, then a current page must exist, and only then is pageBackground read,
        // so it never runs while currentPage is null.
        StartTest.settleUntil(() -> context.getSharedPreferences("background_manager", 0).contains("default_background_id")
                && currentPage() != null && shown(pageBackground()) != 0);
    }

    private com.syrato.diary.page.PageFragment currentPage() {
        // Null until the diary fragment is added, which the setup wait depends on.
        DiaryFragment fragment = (DiaryFragment) diary.getSupportFragmentManager().findFragmentByTag("diary_fragment");
        return fragment == null ? null : fragment.getCurrentPage();
    }

    /** The id of the backgrounds row of an asset or file name. */
    private long backgroundId(String name) {
        // The name is the assertion message, so a missing seeded or copied row fails with its name
        // instead of a cursor error.
        try (Cursor c = context.getContentResolver().query(DiaryPagesProvider.getBackgroundsUri(),
                new String[]{"_id"}, "name=?", new String[]{name}, null)) {
            assertTrue(name, c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Null when no page row has that date. Dates are ints such as 20200101 for the page made from
     * CompactDate(2020, 1, 1).
     */
    private Long storedBackground(int date) {
        try (Cursor c = context.getContentResolver().query(DiaryPagesProvider.getPagesUri(),
                new String[]{"backgroundid"}, "date=?", new String[]{Integer.toString(date)}, null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    private BackgroundImageView pageBackground() {
        // requireView throws if the page fragment has no view yet, so this is only called once the
        // setup wait has seen a current page.
        return currentPage().requireView().findViewById(R.id.background);
    }

    /** The centre pixel of what the view shows, 0 for nothing. */
    private static int shown(BackgroundImageView view) {
        // A missing drawable or bitmap gives 0, which the waits read as nothing shown yet. The
        // drawable must be a BitmapDrawable for the cast.
        Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The page menu's background screen, started as the diary starts it. */
    private Activity openBackgrounds() throws Exception {
        // The click only records the start request in the shadow. The screen is then built by hand
        // from that same intent, so it gets the extras the diary sent.
        shadowOf(diary).clickMenuItem(R.id.action_background);
        started = shadowOf(diary).getNextStartedActivityForResult().intent;
        Activity activity = Robolectric.buildActivity(BackgroundActivity.class, started).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Waits until every adapter item has a child view and at least the eight predefined
        // backgrounds are listed, so getChildAt(position) is not null below.
        StartTest.settleUntil(() -> grid.getChildCount() == grid.getCount() && grid.getCount() >= 8);
        return activity;
    }

    /** Taps a grid cell, picks the target row of the dialog and confirms; the result goes back to the diary. */
    private void choose(int position, BackgroundTarget target) throws Exception {
        Activity activity = openBackgrounds();
        GridView grid = activity.findViewById(R.id.grid);
        // Passes the child view and the adapter id for the position, as a real tap hands them to
        // the item listener.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        FragmentManager fragments = ((BackgroundActivity) activity).getSupportFragmentManager();
        // The dialog fragment is added by a transaction that commits later, so it is awaited
        // before its dialog is taken.
        StartTest.settleUntil(() -> fragments.findFragmentByTag("background_dialog") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("background_dialog")).requireDialog();
        // Relies on the dialog rows following BackgroundTarget's declaration order, so the ordinal
        // serves as both row position and id.
        alert.getListView().performItemClick(null, target.ordinal(), target.ordinal());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.settleUntil(activity::isFinishing);
        // Without handing the result code and intent to the diary as the answer to the saved
        // request, the diary would never see the choice.
        shadowOf(diary).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Done once the page shows the chosen asset's colour; position 2, for example, waits for
        // assets[2].
        StartTest.settleUntil(() -> shown(pageBackground()) == assets[position]);
    }

    @Test
    public void firstStartSeedsThePredefinedBackgroundsWithAssetSixAsDefault() throws Exception {
        // backgroundId asserts that each row exists, so this loop checks that all eight names were
        // seeded.
        for (int i = 0; i < 8; i++) {
            backgroundId(i + ".png");
        }
        long defaultId = backgroundId("6.png");
        assertEquals(defaultId, context.getSharedPreferences("background_manager", 0).getLong("default_background_id", -1));
        assertEquals(defaultId, pageBackground().getBackgroundId());
        assertEquals(assets[6], shown(pageBackground()));
    }

    @Test
    public void unknownIdShowsAssetSixAndMinusOneTheDefault() throws Exception {
        BackgroundManager manager = BackgroundManager.getInstance(context);
        // Moves the default to 2.png so that the -1 case can be told apart from the fallback;
        // otherwise both would show asset 6.
        manager.setDefaultId(context, backgroundId("2.png"));
        java.util.Map<BackgroundBitmapRequest, Integer> shown = new java.util.HashMap<>();
        // Keyed by request, so the two loads can finish in either order and still be told apart.
        BackgroundBitmapRequest.BitmapCallback callback = (request, bitmap) -> shown.put(request, bitmap.getPixel(16, 16));
        BackgroundBitmapRequest unknown = manager.requestBitmap(999, 100, 100);
        BackgroundBitmapRequest byDefault = manager.requestBitmap(-1, 100, 100);
        unknown.load(callback);
        byDefault.load(callback);
        StartTest.settleUntil(() -> shown.size() == 2);
        // Id 999 has no row and falls back to asset 6, not to the default just set, while -1
        // follows the current default, 2.png.
        assertEquals(assets[6], (int) shown.get(unknown));
        assertEquals(assets[2], (int) shown.get(byDefault));
    }

    @Test
    public void chosenBackgroundShowsOnThisPage() throws Exception {
        choose(2, BackgroundTarget.CURRENT_PAGE);

        long chosen = backgroundId("2.png");
        // Only today's page stores the choice, and the default for other pages stays at 6.png.
        assertEquals(Long.valueOf(chosen), storedBackground(new CompactDate().toInt()));
        assertEquals(chosen, pageBackground().getBackgroundId());
        assertEquals(backgroundId("6.png"), BackgroundManager.getInstance(context).getDefaultId());
    }

    @Test
    public void chosenBackgroundBecomesTheDefaultForNewPages() throws Exception {
        choose(3, BackgroundTarget.NEW_PAGES);

        long chosen = backgroundId("3.png");
        assertEquals(chosen, context.getSharedPreferences("background_manager", 0).getLong("default_background_id", -1));
        // NEW_PAGES also applies to the current page: today's stored row holds the chosen id as
        // well as the preference.
        assertEquals(Long.valueOf(chosen), storedBackground(new CompactDate().toInt()));
    }

    @Test
    public void chosenBackgroundShowsOnAllPages() throws Exception {
        ContentRepository repository = new ContentRepository(context);
        // An older page, 1 January 2020, with background 1.png. Its sync node's timestamp is reset
        // to 0, so the later check that it is positive proves that the all-pages change stamped
        // it.
        Uri node = repository.insertPage(new DiaryPage(null, new CompactDate(2020, 1, 1), backgroundId("1.png")));
        ContentValues stamp = new ContentValues();
        stamp.put("timestamp", 0L);
        context.getContentResolver().update(node, stamp, null, null);
        repository.close();

        choose(4, BackgroundTarget.ALL_PAGES);

        long chosen = backgroundId("4.png");
        assertEquals(Long.valueOf(chosen), storedBackground(20200101));
        try (Cursor c = context.getContentResolver().query(node, new String[]{"timestamp"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue("the page's sync node is stamped, so a sync sends the change", c.getLong(0) > 0);
        }
        // ALL_PAGES also makes the choice the default for new pages.
        assertEquals(chosen, BackgroundManager.getInstance(context).getDefaultId());
    }

    @Test
    public void ownImageIsCopiedAndListed() throws Exception {
        // Registered under the authority that the picked URIs below use.
        Robolectric.setupContentProvider(ImageProvider.class, "com.syrato.diary.test.images");
        // A solid 40 by 30 image in rgb(10, 200, 30), so its centre pixel identifies it in the
        // grid cell.
        Bitmap own = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.rgb(10, 200, 30));
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "own.png"))) {
            assertTrue(own.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        Activity activity = openBackgrounds();

        GridView grid = activity.findViewById(R.id.grid);

        // an image that can't be read: the task's message
        pick(activity, "content://com.syrato.diary.test.images/missing.png");
        // The provider throws FileNotFoundException for missing.png because the cache folder has
        // no such file, and exactly one toast with the error text follows.
        StartTest.settleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(context.getString(R.string.image_add_error), ShadowToast.getTextOfLatestToast());
        pick(activity, "content://com.syrato.diary.test.images/own.png");
        // A successful add appends a ninth cell at index 8, after the eight predefined ones. The
        // wait also needs a non-zero pixel because the cell's bitmap loads after the cell appears.
        StartTest.settleUntil(() -> grid.getChildCount() == 9 && shown((BackgroundImageView) grid.getChildAt(8)) != 0);

        // A single file in the provider directory shows the image was copied there under a .png
        // name. Its backgrounds row is then found by that file name.
        File[] files = BackgroundManager.getProviderDirectory(context).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        BackgroundImageView cell = (BackgroundImageView) grid.getChildAt(8);
        assertEquals(backgroundId(files[0].getName()), cell.getBackgroundId());
        assertEquals(Color.rgb(10, 200, 30), shown(cell));
    }

    /** The background screen's menu starts a picker; the picked uri is handed back. */
    private static void pick(Activity activity, String uri) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_add_picture);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers with RESULT_OK and only the data URI set, as a content picker returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    /** A picker's content provider: serves the PNG files of the cache folder. */
    public static class ImageProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last segment names the file in the cache folder, so .../own.png serves
            // cacheDir/own.png.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            if (!file.exists()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only openFile and getType take part in picking; the other operations return null or
            // 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
