package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 2, and the README's start (Launch): the launcher activity from the manifest, started as
 * Android starts it; the first start shows the welcome screen, and once its agreement is accepted
 * the diary opens on today's page. Each screen is printed and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void firstStartShowsWelcomeThenTodaysPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher is resolved through the package manager, so the test follows whichever
        // activity the manifest marks.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        // The resolved component is set on the same intent, so the activity is started with a
        // launcher intent.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // visible() attaches the window, so the decor view is laid out and show can draw it.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().visible().get();

        List<String> welcome = show(activity, "start-1-welcome");
        View accept = activity.findViewById(R.id.eula_accept);
        assertNotNull(accept);
        // The accept button's label must be among the texts on screen, that is, shown.
        assertTrue(welcome.contains(((TextView) accept).getText().toString()));

        accept.performClick();
        // The diary appears only after the app's work has settled, so this waits until its page
        // date view exists.
        settleUntil(() -> activity.findViewById(R.id.page_date) != null);

        List<String> diary = show(activity, "start-2-diary");
        assertNull(activity.findViewById(R.id.eula_accept));
        String today = android.text.format.DateFormat.getLongDateFormat(activity).format(new Date());
        assertTrue(diary + " lacks " + today, diary.contains(today));
    }

    /**
     * Starts the launcher activity as the manifest does, on a later start: the licence agreement is
     * stored as accepted, as the welcome screen keeps it.
     */
    public static ActivityController<DiaryActivity> startAccepted() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The welcome screen's preference file and key; commit writes them before the activity
        // starts.
        app.getSharedPreferences("com.syrato.about.eula", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DiaryActivity.class);
        ActivityController<DiaryActivity> controller = Robolectric.buildActivity(DiaryActivity.class, launch).setup().visible();
        settle();
        return controller;
    }

    /** Runs the main looper, frames and loaders included, until the app's background work is done. */
    public static void settle() throws InterruptedException {
        // 20 rounds of 100 ms looper time, each followed by a 20 ms real sleep so background
        // threads can post results: 2 s of looper time and about 0.4 s of wall time per call.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Settles until the app's work has brought the condition about (slow machines take longer). */
    public static void settleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 30 settles, 60 s of looper time and about 12 s of wall time, after which the
        // condition is asserted.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the diary past the welcome screen, as the user does. */
    public static ActivityController<DiaryActivity> openDiary() throws InterruptedException {
        // Expects the welcome screen: if the agreement is already accepted, eula_accept is missing
        // and the click throws.
        ActivityController<DiaryActivity> diary = Robolectric.buildActivity(DiaryActivity.class).setup();
        diary.get().findViewById(R.id.eula_accept).performClick();
        settle();
        return diary;
    }

    /** Clicks the drawer entry, as the drawer's ActivityDelegate hears it. */
    public static void clickDrawerEntry(Activity activity, int entry) throws InterruptedException {
        ListView drawer = activity.findViewById(R.id.navigation_options);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == entry) {
                // The entry's id is passed as the click's id, which the drawer's listener
                // dispatches on; the view argument is null.
                drawer.performItemClick(null, i, entry);
                settle();
                return;
            }
        }
        // A missing id fails the test instead of silently clicking nothing.
        throw new AssertionError("no drawer entry " + entry);
    }

    /** Prints the texts the screen shows and saves it as target/NAME.png. */
    public static List<String> show(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + name + ": " + texts);
        // The bitmap takes the decor view's laid-out size; a zero size throws, so the activity
        // must be visible.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build, or the stream
        // cannot be opened.
        File out = new File("target", name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Saved " + out.getAbsolutePath());
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Invisible and gone views are skipped with all their children, so only texts on screen
        // count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
