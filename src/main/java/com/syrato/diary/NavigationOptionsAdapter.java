/*
 * Navigation menu list built from two arrays, item IDs and title strings, that are paired by
 * index. Its first entry switches between sign-in and sign-out, so it always matches the current
 * account state.
 */
package com.syrato.diary;

import android.content.Context;

import app.cache.check.Preconditions;

import com.syrato.widget.IdLabel;
import com.syrato.widget.MenuEntry;

class NavigationOptionsAdapter extends MenuEntry {


	NavigationOptionsAdapter(Context context) {
		super(context, R.layout.navigation_options_item, actionIds(), actionTitles());
	}


	/**
	 * Must stay the same length and order as actionTitles, and sign-in must stay first because
	 * updateSignItem only looks at index 0.
	 */
	private static int[] actionIds() {
		return new int[]{
				R.id.action_sign_in,
				R.id.action_password,
				R.id.action_export_to_files,
				R.id.menu_help,
				R.id.menu_rate,
				R.id.menu_settings,
				R.id.menu_about,
		};
	}


	private static int[] actionTitles() {
		return new int[]{
				R.string.action_sign_in,
				R.string.action_password,
				R.string.action_export_to_files,
				R.string.action_other_apps,
				R.string.action_rate_app,
				R.string.action_settings,
				R.string.action_about,
		};
	}


	/**
	 * Does nothing if the first entry already matches signedIn; otherwise it checks that the entry
	 * is the opposite sign item, removes it and inserts the replacement at index 0.
	 */
	public void updateSignItem(boolean signedIn) {
		long id = getItemId(0);
		IdLabel item;
		if (signedIn) {
			if (id == R.id.action_sign_out)
				return;

			Preconditions.requireTrue(id == R.id.action_sign_in);

			remove(getItem(0));
			item = new IdLabel(R.id.action_sign_out, getContext().getString(R.string.action_sign_out));
		} else {
			if (id == R.id.action_sign_in)
				return;

			Preconditions.requireTrue(id == R.id.action_sign_out);

			remove(getItem(0));
			item = new IdLabel(R.id.action_sign_in, getContext().getString(R.string.action_sign_in));
		}

		insert(item, 0);
	}

}
