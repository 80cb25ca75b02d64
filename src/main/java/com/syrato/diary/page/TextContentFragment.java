/*
 * Edits one text item as styled text in an EditText. The stored string is read under "data", from
 * saved state after recreation or else from the arguments, and getStyledText serializes the editor
 * back to that format. The options menu sends the style of the selection, or of the whole text, to
 * TextStyleActivity. The returned style is applied to the same range or to the whole view.
 */
package com.syrato.diary.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.check.Preconditions;

import com.syrato.diary.R;
import com.syrato.diary.content.ContentItem;
import com.syrato.libtextstyle.SpanStyler;
import com.syrato.libtextstyle.TextFormatter;
import com.syrato.libtextstyle.TextStyle;
import com.syrato.libtextstyle.TextStyleActivity;

public class TextContentFragment extends ContentFragment {
    /**
     * Assigned in onViewCreated; every method that reads it needs the view to exist.
     */
    private EditText editor;

    @NonNull
    public static Bundle createArguments(ContentItem content) {
        final Bundle args = new Bundle();
        args.putString("data", content.getData());
        return args;
    }

    /**
     * A non-empty selection is styled and the cursor moved to its end; for example, selection 4..9
     * styles characters 4 to 8 and leaves the cursor at 9. With no selection the style goes to the
     * whole view.
     */
    private void applyTextStyle(TextStyle style) {
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        if (start < end) {
            SpanStyler.applyStyleToViewInRange(editor, style, start, end);
            editor.setSelection(end);
        } else {
            SpanStyler.applyStyleToView(editor, style);
        }
    }

    private void showTextStyleEditor() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final CharSequence text;
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        final TextStyle style;
        if (start < end) {
            // Copying to a SpannedString first makes subSequence keep the spans inside the
            // selection.
            text = SpannedString.valueOf(editor.getText()).subSequence(start, end);
            style = SpanStyler.extractStyle(text);
        } else {
            text = editor.getText();
            style = SpanStyler.extractViewStyle(editor);
        }
        // Request code 1 is the one onActivityResult accepts as the style editor's result.
        startActivityForResult(TextStyleActivity.createIntent(
                context, style, text.toString()), 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_text_style) {
            showTextStyleEditor();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The live editor text is saved under "data" in the stored format. This is the same key as
        // the arguments, so onViewCreated can read either source.
        outState.putString("data", getStyledText());
        super.onSaveInstanceState(outState);
    }

    public String getStyledText() {
        // Spans are normalized before serializing, so the stored string is built from the
        // normalized text.
        final Spanned spanned = SpanStyler.normalizeSpans(editor.getText());
        return TextFormatter.toStoredString(spanned, 1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved state takes precedence so edits survive recreation; on first creation the
        // arguments supply the same key.
        if (savedInstanceState == null) {
            savedInstanceState = Preconditions.requireNonNull(getArguments());
        }

        editor = view.findViewById(R.id.text);
        final String data = savedInstanceState.getString("data");
        // Null or empty data leaves the editor blank instead of being parsed.
        if (!TextUtils.isEmpty(data)) {
            final Spanned spanned = TextFormatter.fromStoredString(data, 63);
            editor.setText(spanned);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the text style editor
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The whole result Bundle becomes the TextStyle, and a result without extras fails the
            // non-null check.
            final Bundle result = Preconditions.requireNonNull(data.getExtras());
            applyTextStyle(new TextStyle(result));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the text style action never appears in the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.text_content_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_content_fragment, container, false);
    }
}
