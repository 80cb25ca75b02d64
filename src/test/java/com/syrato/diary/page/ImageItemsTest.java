/*
 * Drives the diary screen under Robolectric, with native graphics, to check image items from start
 * to finish. Test pictures are written as PNGs and exposed through the app's FileProvider
 * authority, then fed in through the picker result, a VIEW intent or the editor. The helpers pick,
 * answerPermission and click stand in for user gestures. The helpers rows, files and shown read
 * back the three places an image ends up: the contents table, the images directory and the bitmap
 * a list row draws. Storage, copying and loading finish asynchronously, so most steps are followed
 * by settle or settleUntil, and each test waits on the result it can observe rather than on a
 * fixed order of callbacks.
 */
package com.syrato.diary.page;

import static com.syrato.diary.StartTest.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.cache.NodeMetadata;
import app.cache.check.CompactDate;
import app.cache.provider.ProviderUris;

import com.syrato.diary.DiaryActivity;
import com.syrato.diary.R;
import com.syrato.diary.StartTest;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.sync.records.ProviderSync;
import com.syrato.widget.LoadableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Jobs 11-16 and 38 as a user reaches them, from the diary that the launcher opens: image items
 * added from the picker and from a VIEW intent, shown on the page, turned in the editor, removed,
 * shared, and legacy rotations baked into the files. The pictures are made here and served by the
 * app's own file provider, as another app's provider would serve them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageItemsTest {

    /**
     * FileProvider.getUriForFile throws unless this matches a provider authority the app declares.
     * The share test also expects every shared URI to carry this same authority.
     */
    private static final String AUTHORITY = "com.syrato.diary.content.ContentFileProvider";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Directory the app copies picked images into. The tests match its file names against the data
     * column of content rows.
     */
    private final File images = new File(context.getFilesDir(), "images");

    /** A w x h picture, its left half blue and its right half red, under a content URI. */
    private Uri picture(String name, int w, int h) throws Exception {
        // Sources are kept apart from the images directory so that the app's copy can be compared
        // byte for byte with its source. mkdirs is needed because FileOutputStream does not create
        // missing parent folders.
        File file = new File(context.getFilesDir(), "backgrounds/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 0 to w/2-1 turn blue. For w = 30 that is x from 0 to 14, so pixel (0,0) is blue
        // and (29,19) is red, which lets the rotation tests tell which way the picture turned.
        for (int x = 0; x < w / 2; x++) for (int y = 0; y < h; y++) bitmap.setPixel(x, y, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at any quality is lossless, so exact pixel colours survive the round trip.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    private ActivityController<DiaryActivity> start() throws Exception {
        ActivityController<DiaryActivity> controller = StartTest.openDiary();
        // the first start seeds the backgrounds; a page saved meanwhile may miss its background's sync node
        settleUntil(() -> context.getSharedPreferences("background_manager", Context.MODE_PRIVATE).contains("default_background_id"));
        return controller;
    }

    /** Page menu "Add", the dialog's "Image", then the picker's answer. */
    private void pick(DiaryActivity activity, int resultCode, Uri uri) throws Exception {
        // clickMenuItem returns false when no menu item handles the id, so a missing Add entry
        // fails here instead of at a later step.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add_content));
        StartTest.settle();
        // Item 1 of the add dialog is the image entry; TextItemTest uses item 0 for text.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The row count before the result arrives, so the wait below can tell when one more row
        // has appeared.
        int count = rows().size();
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(uri));
        StartTest.settle();
        if (resultCode == Activity.RESULT_OK) {
            // The wait ends either on the new row or on a further activity started for result,
            // which is the permission request when the URI can't be read. Without the second case,
            // an unreadable pick would keep waiting for a row that never comes.
            settleUntil(() -> list(activity).getChildCount() == count + 1 || shadowOf(activity).peekNextStartedActivityForResult() != null);
        }
    }

    /** The system's answer to the permission request, delivered as Android delivers it. */
    private void answerPermission(DiaryActivity activity, int result) throws Exception {
        // The permission request is itself queued as an activity started for result, and it has to
        // be taken from the queue so its result can be delivered to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application keeps the app's later permission checks in line
            // with the result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // The names array and the results array pair up by index, so each holds the single storage
        // permission and its outcome.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        StartTest.settle();
    }

    /** Content rows as "id:pageid:type:data", oldest first. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Ordering by time ASC makes index 0 the item added first. Callers split each row on ':'
        // and read index 0 as the id, 1 as the page id, 2 as the type and 3 as the data.
        try (Cursor c = context.getContentResolver().query(DiaryPagesProvider.getContentsUri(),
                new String[]{"_id", "pageid", "type", "data"}, null, null, "time ASC")) {
            while (c.moveToNext()) rows.add(c.getLong(0) + ":" + c.getLong(1) + ":" + c.getInt(2) + ":" + c.getString(3));
        }
        return rows;
    }

    private List<String> files() {
        // list() returns null while the directory doesn't exist yet, and that is read as no files.
        // Sorting gives an order that doesn't depend on the file system.
        String[] names = images.list();
        List<String> files = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(files);
        return files;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.page_content_list);
    }

    /** The bitmap that a row shows, once its loader has shown one of the given width. */
    private static Bitmap shown(Activity activity, int position, int width) throws InterruptedException {
        // A one-element array lets the lambda pass the last bitmap it saw back out, since captured
        // locals must be effectively final.
        Bitmap[] shown = new Bitmap[1];
        settleUntil(() -> {
            View row = list(activity).getChildAt(position);
            // A row that isn't laid out yet, or an image view still holding a non-bitmap drawable,
            // both count as nothing shown.
            Drawable image = row == null ? null : ((LoadableImageView) row.findViewById(R.id.image)).getDrawable();
            shown[0] = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
            // Matching the width tells a freshly loaded bitmap from an earlier one: 20 after a
            // 30-wide picture is turned, or 64 for the placeholder row.
            return shown[0] != null && shown[0].getWidth() == width;
        });
        return shown[0];
    }

    private static boolean click(View view, String text) {
        // Depth-first search of the view tree for a visible TextView whose text matches the given
        // text, ignoring case, such as an action mode's Share item. Hidden views are skipped.
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search stops at the first child that handled a click, so at most one view is
                // clicked.
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void pickedImageIsCopiedStoredAndShownOrThePlaceholderOnceGone() throws Exception {
        ActivityController<DiaryActivity> controller = start();
        Uri uri = picture("pick.png", 30, 20);
        pick(controller.get(), Activity.RESULT_OK, uri);

        // After a single pick, the app-generated name of the copy is the first entry in the images
        // directory.
        String name = files().get(0);
        assertTrue(name.endsWith(".png"));
        // Identical bytes show that the picture was copied as is, not decoded and re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), "backgrounds/pick.png").toPath()),
                Files.readAllBytes(new File(images, name).toPath()));
        // Type 2 marks an image item, and its data column holds only the file name inside the
        // images directory.
        assertTrue(rows().get(0).endsWith(":2:" + name));
        // A width of 30 means the row shows the picture at full size.
        Bitmap bitmap = shown(controller.get(), 0, 30);
        assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(29, 19));

        // the file is gone when the page is shown again: the placeholder is written under its name
        assertTrue(new File(images, name).delete());
        // Clearing the image cache makes the recreated page go back to the missing file instead of
        // drawing the bitmap it already has.
        ImageManager.getInstance(context).getCache().clearCache();
        controller.recreate();
        // The placeholder is written back under the old name, so the wait ends once the file
        // exists again.
        settleUntil(() -> new File(images, name).exists());
        StartTest.settle();
        try (InputStream placeholder = context.getAssets().open("image_not_found.png")) {
            assertArrayEquals(placeholder.readAllBytes(), Files.readAllBytes(new File(images, name).toPath()));
        }
        // A row showing a 64-wide bitmap is taken as the placeholder being drawn.
        shown(controller.get(), 0, 64);
    }

    @Test
    public void cancelledOrUnreadablePickAddsNothing() throws Exception {
        DiaryActivity activity = start().get();
        // A cancelled pick must start nothing further, not even a permission request.
        pick(activity, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a URI that can't be read: the permission is asked for (with no rationale), and a refusal
        // or a failing read after the grant gives the read error
        Uri gone = FileProvider.getUriForFile(context, AUTHORITY, new File(context.getFilesDir(), "backgrounds/gone.png"));
        pick(activity, Activity.RESULT_OK, gone);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("com.syrato.syrato_activity.permission_rationale_dialog"));
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // The refusal shows exactly one toast, the read error.
        assertEquals(activity.getString(R.string.file_read_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        pick(activity, Activity.RESULT_OK, gone);
        // This time the read after the grant also fails, which adds a second toast.
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Collections.emptyList(), files());
        assertEquals(Collections.emptyList(), rows());
    }

    @Test
    public void viewIntentAddsToTodaysPage() throws Exception {
        ActivityController<DiaryActivity> controller = start();
        // newIntent hands the VIEW intent to the running diary, as when another app sends a
        // picture while the diary is open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, picture("sent.png", 30, 20)));
        settleUntil(() -> list(controller.get()).getChildCount() == 1);

        String[] row = rows().get(0).split(":");
        // The page row for today's CompactDate value must be the page the new item was stored
        // under.
        try (Cursor c = context.getContentResolver().query(DiaryPagesProvider.getPagesUri(), new String[]{"_id"},
                "date=?", new String[]{Integer.toString(new CompactDate().toInt())}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getString(0), row[1]);
        }
        assertEquals(files().get(0), row[3]);
        assertEquals(Color.BLUE, shown(controller.get(), 0, 30).getPixel(0, 0));
    }

    @Test
    public void rotatedCopyReplacesTheImage() throws Exception {
        DiaryActivity activity = start().get();
        pick(activity, Activity.RESULT_OK, picture("pick.png", 30, 20));
        String before = files().get(0);

        ListView list = list(activity);
        // A plain click on the row opens the item in the editor for result.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is built from the exact intent the diary started, so it receives the item's
        // extras.
        ContentActivity editor = Robolectric.buildActivity(ContentActivity.class, edit).setup().visible().get();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.content_rotate));
        // Rotating writes the turned copy beside the original, so two files mean the copy is
        // ready; saving waits for that.
        settleUntil(() -> files().size() == 2);
        StartTest.settle();
        assertTrue(shadowOf(editor).clickMenuItem(R.id.content_save));
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The original file goes only after the save, and the row must then name the file that
        // remains.
        settleUntil(() -> files().size() == 1 && !files().contains(before) && rows().get(0).endsWith(":2:" + files().get(0)));

        // a quarter turn clockwise: the left (blue) half is now on top
        String after = files().get(0);
        Bitmap file = BitmapFactory.decodeFile(new File(images, after).getPath());
        // A 30x20 picture turned a quarter becomes 20 wide and 30 high.
        assertEquals(20, file.getWidth());
        assertEquals(30, file.getHeight());
        assertEquals(Color.BLUE, file.getPixel(0, 0));
        // The bottom-right corner (19,29) keeps the red half.
        assertEquals(Color.RED, file.getPixel(19, 29));
        // In the displayed bitmap, top-right (19,0) is blue because the blue half now fills the
        // top rows.
        assertEquals(Color.BLUE, shown(activity, 0, 20).getPixel(19, 0));
    }

    @Test
    public void removedItemTakesItsFileOnlyWhenNothingElseUsesIt() throws Exception {
        DiaryActivity activity = start().get();
        pick(activity, Activity.RESULT_OK, picture("pick.png", 30, 20));
        String[] first = rows().get(0).split(":");
        // a second item on the same file, with its sync node, as a sync can leave it
        ContentValues values = new ContentValues();
        values.put("pageid", Long.parseLong(first[1]));
        values.put("type", 2);
        // The copy points at the same file name on the same page, so one file is shared by two
        // items.
        values.put("data", first[3]);
        // One second later keeps the copy second in time order, after the picked item.
        values.put("time", System.currentTimeMillis() + 1000);
        Uri copy = context.getContentResolver().insert(DiaryPagesProvider.getContentsUri(), values);
        try (ContentRepository repository = new ContentRepository(context)) {
            ProviderSync sync = repository.getSyncDatabase();
            // The copy's sync node is hung under its page's node, found by the page id.
            sync.insertChild(sync.findByContent("pages", Long.parseLong(first[1])), new NodeMetadata("copy"), "content", ProviderUris.getId(copy));
        }
        settleUntil(() -> list(activity).getChildCount() == 2);

        // left is the number of items that remain after each removal: first 1, then 0.
        for (int left = 1; left >= 0; left--) {
            // long press gives the context menu; its second entry removes the item
            assertTrue(list(activity).getChildAt(0).performLongClick());
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.action_remove), menu.getListView().getAdapter().getItem(1).toString());
            shadowOf(menu).clickOnItem(1);
            // An effectively final copy of left for the lambda.
            int count = left;
            // the list too, so that the next long press is on an item still there
            settleUntil(() -> rows().size() == count && list(activity).getChildCount() == count);
            // The file stays while the other item still refers to it, and goes with the last one.
            assertEquals(left == 1, new File(images, first[3]).exists());
        }
    }

    @Test
    public void sharedItemsGoToTheChooserAsReadableContentUris() throws Exception {
        DiaryActivity activity = start().get();
        pick(activity, Activity.RESULT_OK, picture("a.png", 30, 20));
        // The second picture is 20 wide, so the decoded widths later show which URI belongs to
        // which item.
        pick(activity, Activity.RESULT_OK, picture("b.png", 20, 30));
        // one item from the context menu
        assertTrue(list(activity).getChildAt(1).performLongClick());
        // Item 0 of the context menu is Share; item 1 is Remove, as the removal test checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        StartTest.settle();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Collections.singletonList(FileProvider.getUriForFile(context, AUTHORITY, new File(images, files().get(1)))),
                one.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // both, selected in the list
        list(activity).setItemChecked(0, true); // as a long press starts the selection
        list(activity).setItemChecked(1, true);
        StartTest.settle();
        // The Share entry is found by its text in the action mode that the checked items opened.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(R.string.action_share)));
        StartTest.settle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs are also placed in ClipData, which is what FLAG_GRANT_READ_URI_PERMISSION
        // applies to, and the ClipData items must match the stream list.
        assertEquals(2, send.getClipData().getItemCount());
        assertEquals(uris.get(1), send.getClipData().getItemAt(1).getUri());
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            assertEquals(AUTHORITY, uris.get(i).getAuthority());
            assertEquals("image/png", context.getContentResolver().getType(uris.get(i)));
            try (InputStream in = context.getContentResolver().openInputStream(uris.get(i))) {
                widths[i] = BitmapFactory.decodeStream(in).getWidth();
            }
        }
        // Widths of 30 then 20 show that the URIs follow list order, a.png before b.png.
        assertArrayEquals(new int[]{30, 20}, widths);
    }

    @Test
    public void aShareStartedAgainKeepsItsImage() throws Exception {
        ActivityController<DiaryActivity> controller = start();
        DiaryActivity activity = controller.get();
        pick(activity, Activity.RESULT_OK, picture("a.png", 30, 20));
        try (ContentRepository repository = new ContentRepository(context)) {
            long page = Long.parseLong(rows().get(0).split(":")[1]);
            // A type 1 (text) item joins the image, so the share mixes one text and one image.
            repository.insertContentItem(new ContentItem(null, page, 1, "Hello", new Date()), null);
        }
        settleUntil(() -> list(activity).getChildCount() == 2);
        list(activity).setItemChecked(0, true);
        list(activity).setItemChecked(1, true);
        StartTest.settle();
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(R.string.action_share)));
        // the user leaves the diary and comes back before the chooser opens
        controller.pause().stop().restart().start().resume();
        StartTest.settle();

        // each chooser it opened (the newest comes first) sends the image
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Drains every chooser started in a row, stopping at the first intent that is not a
        // chooser or when none remain.
        for (; chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction()); chooser = shadowOf(activity).getNextStartedActivity()) {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            // Exactly one stream, the image; the text item adds none.
            assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        }
    }

    @Test
    public void legacyRotationIsBakedIntoTheFile() throws Exception {
        ActivityController<DiaryActivity> controller = start();
        pick(controller.get(), Activity.RESULT_OK, picture("pick.png", 30, 20));
        long id = Long.parseLong(rows().get(0).split(":")[0]);
        String name = files().get(0);
        // as the database upgrade or an old synced item leaves it
        ImageManager.getInstance(context).getRotationRegistry().setRotation(context, id, 90);

        controller.pause().resume(); // the registry starts as the diary resumes
        // The registry's preferences become empty once every rotation it listed has been written
        // into its file.
        settleUntil(() -> context.getSharedPreferences("legacy_image_rotation_registry", Context.MODE_PRIVATE).getAll().isEmpty());
        StartTest.settle();

        Bitmap file = BitmapFactory.decodeFile(new File(images, name).getPath());
        // The 90 degree entry turned the 30x20 picture to 20 wide, with the blue half at the top.
        assertEquals(20, file.getWidth());
        assertEquals(Color.BLUE, file.getPixel(19, 0));
        // After baking, the item reads as unrotated, so the rotation isn't applied a second time
        // when the image is displayed.
        assertEquals(0, ImageManager.getInstance(context).getRotationRegistry().getRotation(context, id));
        shown(controller.get(), 0, 20);
    }
}
