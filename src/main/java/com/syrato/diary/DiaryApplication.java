/*
 * Application subclass that installs multidex as the base context is attached, sets up error
 * reporting and the dialog theme when the app starts, and hands out one lazily created
 * single-thread executor for background work.
 */
package com.syrato.diary;

import android.content.Context;

import app.cache.check.ErrorReporter;
import app.cache.check.Preconditions;

import com.syrato.app.BaseApplication;
import com.syrato.dialogs.DialogTheme;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DiaryApplication extends BaseApplication {

	private Executor executor;


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		androidx.multidex.MultiDex.install(this);
	}


	/**
	 * The executor is created on the first call and then reused, and its single thread runs
	 * submitted tasks one at a time in submission order.
	 */
	public Executor getExecutor() {
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();

		return executor;
	}


	@Override
	public void onCreate() {
		// Debug mode is set before super.onCreate so base initialization already sees it.
		Preconditions.setDebugMode(Boolean.FALSE);
		super.onCreate();

		ErrorReporter.init(this, getString(R.string.pref_key_error_reporting));
		DialogTheme.setTheme(R.style.AlertDialog);
	}

}
