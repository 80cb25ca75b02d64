/*
 * Resolves the directories and files that hold diary content, such as images, under the app's
 * files directory. For this app's own authority, a content directory sits directly under
 * getFilesDir. For any other authority, that provider is asked through call("get_test_dir") for a
 * subdirectory name, and the content directory is placed below it. The directory is created if it
 * does not exist, and creation must succeed.
 */
package com.syrato.diary.content;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import app.cache.check.Preconditions;
import app.cache.check.ProviderClients;

import androidx.core.content.FileProvider;

import java.io.File;

public class ContentFileProvider extends FileProvider {
    public static File getImageFile(Context context, String authority, String fileName) {
        return new File(getContentDir(context, authority, "images"), fileName);
    }

    public static File getOwnImageFile(Context context, String fileName) {
        return getImageFile(context, "com.syrato.diary.content.ContentFileProvider", fileName);
    }

    public static File getContentDir(Context context, String authority, String contentDir) {
        File dir;
        if (authority.equals("com.syrato.diary.content.ContentFileProvider")) {
            dir = new File(context.getFilesDir(), contentDir);
        } else {
            ContentProviderClient client = Preconditions.requireNonNull(
                    context.getContentResolver().acquireContentProviderClient(authority));
            try {
                String testDir = null;
                // Below API 17, testDir stays null and the requireNonNull below throws, so other
                // authorities only resolve on API 17 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Bundle bundle = Preconditions.requireNonNull(client.call("get_test_dir", null, null));
                    testDir = bundle.getString("test_dir");
                }
                File rootDir = new File(context.getFilesDir(), Preconditions.requireNonNull(testDir));
                dir = new File(rootDir, contentDir);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            } finally {
                // The client is released in finally whether the call succeeds or throws.
                ProviderClients.release(client);
            }
        }

        if (dir.exists() == false) {
            Preconditions.requireTrueWithInfo(dir.mkdirs(), dir.getAbsolutePath());
        }

        return dir;
    }
}
