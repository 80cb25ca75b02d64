/*
 * Owns the app-wide background bitmap cache and the id of the default background, and tells where
 * background files live. Its single instance builds a BitmapLoader over BackgroundDataSource, and
 * the BackgroundBitmapRequest objects it hands out load through that cache via getCache. The
 * default id is kept in shared preferences. While none is stored, a background task inserts the
 * bundled asset backgrounds into the content provider and stores the id of the one numbered 6.
 * Static helpers list asset and legacy backgrounds and resolve background directories.
 */
package com.syrato.diary.background;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.cache.check.Preconditions;
import app.cache.io.BitmapLoader;
import app.cache.provider.ProviderUris;
import app.task.ObservableTask;

import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPagesProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BackgroundManager {

    private static BackgroundManager instance;

    /**
     * Created on the first call with the context given then; later calls return the same instance
     * whatever context they pass. Not synchronized.
     */
    public static BackgroundManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundManager(context);
        }
        return instance;
    }

    public static int getDefaultIndex(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to 6 when nothing is stored under this key.
        return preferences.getInt("default_background_index", 6);
    }

    /**
     * Returns null rather than 0 when no id is stored, so a missing default can be told apart from
     * a stored one.
     */
    private static Long getStoredDefaultId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.contains("default_background_id")) {
            return preferences.getLong("default_background_id", 0);
        } else {
            return null;
        }
    }

    public static void storeDefaultId(Context context, long id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putLong("default_background_id", id)
                .apply();
    }

    private static final String PREFERENCES_NAME = "background_manager";


    @Deprecated
    public static File getLegacyDirectory(Context context) {
        File file = context.getDir("backgrounds", Context.MODE_PRIVATE);
        if (!file.exists()) file.mkdirs();
        return file;
    }

    public static File getProviderDirectory(Context context) {
        return getContentDirectory(context, "com.syrato.diary.content.ContentFileProvider");
    }

    private static File getContentDirectory(Context context, String authority) {
        return ContentFileProvider.getContentDir(context, authority, "backgrounds");
    }

    public static File getBackgroundFile(Context context, String authority, String name) {
        File directory = getContentDirectory(context, authority);
        return new File(directory, name);
    }


    /**
     * One twentieth of the maximum heap, fixed when the class loads; for example, a 256 MiB heap
     * gives 13,421,772.
     */
    private static final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 20);
    private final BitmapLoader cache;
    private long defaultBackgroundId;

    /**
     * Reads the static instance, so getInstance must have run first, or this throws
     * NullPointerException.
     */
    static BitmapLoader getCache() {
        return instance.cache;
    }

    private BackgroundManager(Context context) {
        // The data source holds the application context rather than the caller's context.
        cache = new BitmapLoader(new BackgroundDataSource(context.getApplicationContext(),
                new AssetNameProvider()), AsyncTask.SERIAL_EXECUTOR);
        cache.setCacheSize(cacheSize);

        Long id = getStoredDefaultId(context);
        if (id != null) {
            defaultBackgroundId = id;
        } else {
            // used until the predefined backgrounds have been stored
            defaultBackgroundId = 7;

            DefaultBackgroundTask task = new DefaultBackgroundTask(context);
            final WeakReference<Context> ref = new WeakReference<>(context);
            // When the task finishes, a non-null id becomes the new default and is stored. A
            // collected context or a null result leaves the fallback id in place.
            task.addResultObserver(new ObservableTask.ResultObserver<Long>() {
                @Override
                public void onResult(ObservableTask<?, ?> task, Long id) {
                    Context context = ref.get();
                    if (context != null && id != null) {
                        setDefaultId(context, id);
                    }
                }
            });
            task.execute();
        }
    }

    public static List<Background> listBackgrounds(Context context) {

        List<Background> backgrounds = new ArrayList<>();
        try {
            String[] names = context.getAssets().list("backgrounds");
            Preconditions.requireNonNull(names);

            // Builds asset backgrounds in numeric order: for each i from 0 to 7, every asset whose
            // name before the last dot equals i is added as predefined, so 3.jpg comes after
            // 2.png. Other asset names are skipped.
            for (int i = 0; i < 8; i++) {
                String nr = Integer.toString(i);
                for (String name : names) {
                    int k = name.lastIndexOf('.');
                    String filename = name.substring(0, k);
                    if (filename.equals(nr)) {
                        Background background = new Background(null, name, true);
                        backgrounds.add(background);
                    }
                }
            }
        } catch (IOException ignored) {
        }

        // Then appends legacy files whose base name parses as an integer, as non-predefined; for
        // example, 12.jpg is added, while x.jpg is dropped by the NumberFormatException.
        File directory = getLegacyDirectory(context);
        String[] legacyNames = directory.list();
        if (legacyNames != null) {
            for (String name : legacyNames) {
                try {
                    int k = name.lastIndexOf('.');
                    String filename = name.substring(0, k);
                    Integer.parseInt(filename);

                    Background background = new Background(null, name, false);
                    backgrounds.add(background);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return backgrounds;
    }

    void addImage(Context context, Uri uri) {
        // Each call starts its own AddImageTask, which reports its own failures.
        new AddImageTask(context, uri).execute();
    }

    public final long getDefaultId() {
        return defaultBackgroundId;
    }

    public BackgroundBitmapRequest requestBitmap(long id, int width, int height) {
        // -1 stands for the current default, resolved when the request is made, so a later
        // setDefaultId does not change requests that already exist.
        if (id == -1) {
            id = defaultBackgroundId;
        }
        BackgroundKey key = new BackgroundKey(id, width, height);
        return new BackgroundBitmapRequest(key);
    }

    public void onLowMemory() {
        cache.clearCache();
    }

    /**
     * Synchronized on the manager; notifyAll wakes any thread waiting on this instance's monitor
     * once the new id is set and stored.
     */
    public final synchronized void setDefaultId(Context context, long id) {
        this.defaultBackgroundId = id;
        storeDefaultId(context, id);
        notifyAll();
    }


    private static class DefaultBackgroundTask extends ObservableTask<Void, Long> {

        private final WeakReference<Context> contextRef;

        DefaultBackgroundTask(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        protected Long compute(Void... voids) {
            Context context = contextRef.get();
            if (context == null) return null;

            return populateDefaults(context);
        }
    }

    /**
     * Called from DefaultBackgroundTask.compute. Returns null when the query yields no cursor, and
     * the stored id (possibly null) when predefined rows already exist. Otherwise it returns the
     * id of the newly inserted asset numbered 6, or null when there is no such asset.
     */
    private static Long populateDefaults(Context context) {

        boolean containsDefaults;

        ContentResolver resolver = context.getContentResolver();

        Uri uri = DiaryPagesProvider.getBackgroundsUri();
        String[] projection = {"_id"};
        String selection = "predefined!=?";
        // Matches rows whose predefined column is not 0, that is, any predefined background.
        String[] selectionArgs = {Integer.toString(0)};
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) return null;

        containsDefaults = cursor.getCount() > 0;
        cursor.close();

        if (containsDefaults)
            return BackgroundManager.getStoredDefaultId(context);

        Long defaultBackgroundId = null;

        ContentRepository repository = new ContentRepository(context);
        try {
            String[] names = context.getAssets().list("backgrounds");
            Preconditions.requireNonNull(names);

            for (int i = 0; i < 8; i++) {
                String nr = Integer.toString(i);
                for (String name : names) {
                    int k = name.lastIndexOf('.');
                    String filename = name.substring(0, k);
                    if (filename.equals(nr)) {
                        Background background = new Background(null, name, true);

                        // Inserted with a null stream, because the image stays in the assets and
                        // BackgroundDataSource reads predefined rows from there.
                        uri = repository.insertBackground(background, null);

                        if (i == 6) {
                            // The inserted URI is resolved to its row id, which becomes the
                            // default.
                            defaultBackgroundId = ProviderUris.parseId(repository.resolveUri(uri));
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return defaultBackgroundId;
    }

    static class AssetNameProvider implements BackgroundDataSource.DefaultNameProvider {

        @Override
        public String getDefaultName(Context context) {
            try {
                String[] names = context.getAssets().list("backgrounds");
                Preconditions.requireNonNull(names);

                // Takes the seventh entry of the asset listing; a listing with fewer than seven
                // names throws ArrayIndexOutOfBoundsException.
                return names[6];
            } catch (IOException ex) {
                Preconditions.throwWrapped(ex);
            }
            return null;
        }
    }
}
