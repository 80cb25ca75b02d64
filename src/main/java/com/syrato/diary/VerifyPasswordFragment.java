/*
 * Asks for the diary password before the user can go on. The OK button checks the entry against
 * PasswordStore. On success it calls the host's onVerified, and on failure it clears the field and
 * shows a toast. The typed text survives recreation under the key "password", and the host
 * activity must implement PasswordVerifyListener, because onAttach casts its context to it.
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

import com.syrato.diary.password.PasswordStore;

public class VerifyPasswordFragment extends Fragment {

	private PasswordVerifyListener listener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.verify_password_fragment, container, false);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Empty text is not saved, which is why onViewCreated checks for the key before restoring.
		String password = ((EditText) getView().findViewById(R.id.password_enter)).getText().toString();
		if (!TextUtils.isEmpty(password))
			outState.putString("password", password);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey("password"))
			((EditText) view.findViewById(R.id.password_enter)).setText(savedInstanceState.getString("password"));

		Button okButton = view.findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyPassword();
			}
		});
	}


	private void verifyPassword() {
		EditText editText = getView().findViewById(R.id.password_enter);
		String password = editText.getText().toString();
		// A failed check returns before calling onVerified, so the user stays on this screen with
		// an empty field.
		if (!PasswordStore.checkPassword(getActivity(), password)) {
			editText.setText("");
			Toast.makeText(getActivity(), R.string.password_verification_failed, Toast.LENGTH_LONG).show();
			return;
		}

		listener.onVerified();
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement
		// PasswordVerifyListener; the reference is cleared again in onDetach.
		this.listener = (PasswordVerifyListener) context;
	}


	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}


	public interface PasswordVerifyListener {

		void onVerified();

	}

}
