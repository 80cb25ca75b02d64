/*
 * Displays a sign-in screen and forwards sign-in and cancel clicks to the hosting context. An
 * optional image, an optional message and a cancel-button text color come from arguments built by
 * createArguments. The host is captured in onAttach and dropped in onDetach, so both click
 * handlers check it for null before calling it.
 */
package com.syrato.playservices;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.Ids;
import app.cache.Layouts;
import app.cache.check.Preconditions;

public class SignInFragment extends Fragment {

    private SignInListener listener;

    /**
     * Only non-null values are stored, so onViewCreated can use containsKey to decide which
     * optional parts to apply. For example, a null imageId leaves the image view untouched.
     */
    public static Bundle createArguments(Integer imageId, Integer messageId, Integer buttonTextColor) {
        final Bundle args = new Bundle();
        if (imageId != null) args.putInt("image_id", imageId);
        if (messageId != null) args.putInt("message_id", messageId);
        if (buttonTextColor != null) args.putInt("button_text_color", buttonTextColor);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = requireArguments();

        // The image and message views are only looked up and shown when their key is present.
        // Otherwise they keep whatever visibility the layout gives them.
        if (args.containsKey("image_id")) {
            final ImageView imageView = Preconditions.requireNonNullAs(view.findViewById(Ids.imageView));

            imageView.setImageResource(args.getInt("image_id"));
            imageView.setVisibility(View.VISIBLE);
        }

        if (args.containsKey("message_id")) {
            final TextView messageView = Preconditions.requireNonNullAs(view.findViewById(Ids.messageView));

            messageView.setText(args.getInt("message_id"));
            messageView.setVisibility(View.VISIBLE);
        }

        final View signInButton = view.findViewById(Ids.signInButton);
        Preconditions.requireNonNull(signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may already be cleared by onDetach, so clicks after that are ignored.
                if (listener != null) listener.onSignInClicked();
            }
        });

        final Button cancelButton = Preconditions.requireNonNullAs(view.findViewById(Ids.cancelButton));

        // Without a color argument, the cancel button keeps the text color set in the layout.
        if (args.containsKey("button_text_color")) {
            cancelButton.setTextColor(args.getInt("button_text_color"));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancelClicked();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement SignInListener, or this cast throws
        // ClassCastException during attach.
        listener = (SignInListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(Layouts.signIn, container, false);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface SignInListener {
        void onSignInClicked();
        void onCancelClicked();
    }
}
