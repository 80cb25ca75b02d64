package com.syrato.diary;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.syrato.diary.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * DiaryApplication as the tests start it (robolectric.properties). Robolectric creates the
 * application anew for every test in one JVM, while DiaryApplication may start only once per
 * process (debug mode is set once, ErrorReporter installs once) and the app keeps singletons.
 * So the static state that a new process starts with is set back first; in a new process this
 * changes nothing. Binding to SyncService reaches a created service, as on a device (Robolectric
 * would otherwise connect with a null binder); syncService() gives it to the tests.
 */
public class TestDiaryApplication extends DiaryApplication {

    /**
     * Null until onCreate; each test's new application gets its own service.
     */
    private ServiceController<SyncService> syncService;

    /**
     * Casts the current application, so this works only while robolectric.properties names
     * TestDiaryApplication; otherwise it throws ClassCastException.
     */
    public static ServiceController<SyncService> syncService() {
        return ((TestDiaryApplication) org.robolectric.RuntimeEnvironment.getApplication()).syncService;
    }

    @Override
    public void onCreate() {
        set("app.cache.check.Preconditions", "debugMode", null); // as BaseApplication's static block leaves it
        set("app.cache.check.ErrorReporter", "instance", null);
        set("com.syrato.diary.background.BackgroundManager", "instance", null);
        set("com.syrato.diary.core.ImageManager", "instance", null);
        set("app.ads.AdManager", "consentState", null);
        set("app.ads.AdSupportActivity", "state", null);
        set("app.ads.AdSupportActivity", "defaultVisibility", View.GONE);
        set("com.syrato.diary.sync.SyncController", "syncDisabled", false);
        set("com.syrato.diary.sync.SyncController", "firstRunTime", 0L);
        set("com.syrato.libcalendar.CalendarActivity", "dataProvider", null);
        set("com.syrato.diary.sync.drive.LockFile", "deviceId", 0L);
        set("com.syrato.diary.page.ContentItemTextView", "pendingCrash", null);
        set("com.syrato.diary.page.PageFragment", "contextMenuOwner", null);
        ((List<?>) get("app.cache.schema.ManagedDatabaseHelper", "openHelpers")).clear();
        ((Map<?, ?>) get("androidx.core.content.FileProvider", "sCache")).clear(); // paths under the last test's files dir
        // Runs only after the resets above, so DiaryApplication starts from the static state of a
        // new process rather than from the last test's.
        super.onCreate();

        Intent intent = new Intent(this, SyncService.class);
        // Created here, so this service instance is the one whose binder the diary binds to and
        // the one tests drive through syncService().
        syncService = Robolectric.buildService(SyncService.class, intent).create();
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, SyncService.class), syncService.get().onBind(intent));
    }

    /**
     * Robolectric ends each test's application here. Its database helper is dropped, so that a
     * test of a plain Application finds none left open on this test's data.
     */
    @Override
    public void onTerminate() {
        ((List<?>) get("app.cache.schema.ManagedDatabaseHelper", "openHelpers")).clear();
        // The helpers are dropped before the application ends.
        super.onTerminate();
    }

    private static Field field(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing class or field fails the test at once instead of silently
            // keeping the last test's state.
            throw new AssertionError(e);
        }
    }

    private static void set(String className, String name, Object value) {
        try {
            // The null receiver works only for static fields; an instance field would throw
            // NullPointerException.
            field(className, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
