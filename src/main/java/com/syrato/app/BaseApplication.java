/*
 * Application base that sets the precondition debug mode when the class loads and checks in
 * onCreate that it was set.
 */
package com.syrato.app;

import android.annotation.SuppressLint;
import android.app.Application;

import app.cache.check.Preconditions;

@SuppressLint("Registered")
public class BaseApplication extends Application {

    static {
        Preconditions.setDebugMode(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Preconditions.checkDebugModeSet();

        // Loads the AsyncTask class on the main thread.
        preloadAsyncTask();
    }

    /**
     * Class.forName initializes AsyncTask's static state on the calling thread, here the main
     * thread from onCreate; any failure is ignored.
     */
    private void preloadAsyncTask() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
            // Do nothing
        }
    }
}
