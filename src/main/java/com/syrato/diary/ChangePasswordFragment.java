/*
 * Lets the user set, change or clear the diary password with old, new and confirm fields, where
 * the old field and its label are hidden when no password is stored yet. The OK button runs
 * savePassword, which checks the old password against PasswordStore, requires the new and confirm
 * entries to match, stores the new value and then calls the host's onDone. Cancel calls onDone
 * without storing anything. The host activity must implement PasswordChangeListener, because
 * onAttach casts its context to it, and typed text survives recreation through three bundle keys.
 */
package com.syrato.diary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cache.check.Preconditions;

import com.syrato.diary.password.PasswordStore;

public class ChangePasswordFragment extends Fragment {

	/**
	 * Set from the host context in onAttach and cleared in onDetach, so the button handlers only
	 * work while the fragment is attached.
	 */
	private PasswordChangeListener listener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.change_password_fragment, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		EditText oldPasswordEditText = view.findViewById(R.id.password_old);

		Context context = getContext();
		Preconditions.requireNonNull(context);
		// With no stored password there is nothing to verify, so the old-password field is hidden;
		// savePassword makes the same check and skips verification.
		if (!PasswordStore.hasPassword(context)) {
			oldPasswordEditText.setVisibility(View.GONE);
			view.findViewById(R.id.password_old_label).setVisibility(View.GONE);
		}

		// Each key is present only if that field was non-empty when onSaveInstanceState ran, so
		// missing keys leave the field blank.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("old_password"))
				oldPasswordEditText.setText(savedInstanceState.getString("old_password"));
			if (savedInstanceState.containsKey("new_password"))
				((EditText) view.findViewById(R.id.password_new)).setText(savedInstanceState.getString("new_password"));
			if (savedInstanceState.containsKey("confirm_password"))
				((EditText) view.findViewById(R.id.password_confirm)).setText(savedInstanceState.getString("confirm_password"));
		}


		Button okButton = view.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePassword();
			}
		});

		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDone();
			}
		});
	}


	private void savePassword() {
		Context context = getContext();
		if (context == null)
			return;

		View view = getView();
		if (view == null)
			return;

		// This check matches the hiding in onViewCreated, so a hidden old-password field is never
		// read.
		if (PasswordStore.hasPassword(context)) {
			EditText oldPasswordEditText = view.findViewById(R.id.password_old);
			String oldPassword = oldPasswordEditText.getText().toString();
			if (!PasswordStore.checkPassword(getActivity(), oldPassword)) {
				// A wrong old password clears only that field, so the new and confirm entries are
				// kept for another try.
				oldPasswordEditText.setText("");
				Toast.makeText(getActivity(), R.string.password_verification_failed, Toast.LENGTH_LONG).show();
				return;
			}
		}

		EditText newPasswordEditText = view.findViewById(R.id.password_new);
		String newPassword = newPasswordEditText.getText().toString();
		EditText confirmPasswordEditText = view.findViewById(R.id.password_confirm);
		// A mismatch clears both new fields and stores nothing; the old password stays as typed.
		if (!confirmPasswordEditText.getText().toString().equals(newPassword)) {
			newPasswordEditText.setText("");
			confirmPasswordEditText.setText("");
			Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_LONG).show();
			return;
		}

		PasswordStore.setPassword(context, newPassword);

		// Two empty, matching fields still reach setPassword with an empty string, and the toast
		// then reports the password as disabled instead of changed.
		Toast.makeText(getActivity(), newPassword.length() > 0 ? R.string.password_changed : R.string.password_disabled, Toast.LENGTH_LONG).show();
		listener.onDone();
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement
		// PasswordChangeListener.
		this.listener = (PasswordChangeListener) context;
	}


	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		View view = getView();
		// Empty fields are left out of the bundle, which is why onViewCreated checks containsKey
		// before restoring.
		String oldPassword = ((EditText) view.findViewById(R.id.password_old)).getText().toString();
		if (!TextUtils.isEmpty(oldPassword))
			outState.putString("old_password", oldPassword);

		String newPassword = ((EditText) view.findViewById(R.id.password_new)).getText().toString();
		if (!TextUtils.isEmpty(newPassword))
			outState.putString("new_password", newPassword);

		String confirmPassword = ((EditText) view.findViewById(R.id.password_confirm)).getText().toString();
		if (!TextUtils.isEmpty(confirmPassword))
			outState.putString("confirm_password", confirmPassword);
	}


	public interface PasswordChangeListener {

		void onDone();

	}

}
