package com.syrato.libtextstyle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrato.libcolorpicker.ColorPickerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Edits a TextStyle: font, size, bold, italic, underline, strikethrough, alignment and the two
 * colours, which are picked in ColorPickerActivity. The preview shows the given text in the style.
 * OK returns RESULT_OK with the style in the extras, as TextStyle.writeToIntent writes them.
 */
public class TextStyleActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String EXTRA_PREVIEW_TEXT = "com.syrato.libtextstyle.preview_text";
    /**
     * Offered sizes in ascending order. onCreate inserts a style size that is not offered and
     * re-sorts, so the spinner list stays ascending.
     */
    private static final Integer[] TEXT_SIZES = {10, 12, 14, 16, 18, 20, 24, 28, 32, 40, 48};
    /**
     * In the order of the alignment names in R.array.text_style_alignments.
     */
    private static final List<Layout.Alignment> ALIGNMENTS = Arrays.asList(
            Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE);
    /**
     * These codes tell onActivityResult which colour a picker result belongs to, so the two must
     * differ.
     */
    private static final int REQUEST_FOREGROUND_COLOR = 1;
    private static final int REQUEST_BACKGROUND_COLOR = 2;

    private TextStyle style;
    private String previewText;
    private TextView preview;
    private List<String> fonts;
    private List<Integer> sizes;

    /**
     * Carries the style as TextStyle.writeToIntent writes it. onCreate reads it back through the
     * TextStyle(Bundle) constructor from the intent extras.
     */
    public static Intent createIntent(Context context, TextStyle style, String previewText) {
        Intent intent = new Intent(context, TextStyleActivity.class);
        style.writeToIntent(intent);
        intent.putExtra(EXTRA_PREVIEW_TEXT, previewText);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_style_title);
        setContentView(R.layout.text_style_activity);

        // After recreation the style being edited comes from the saved state, not the intent.
        style = new TextStyle(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        // The preview text is always read from the intent. It is not put in the saved state, so it
        // must stay in the launching intent.
        previewText = getIntent().getStringExtra(EXTRA_PREVIEW_TEXT);
        preview = findViewById(R.id.text_styling);

        // A font or size that the lists do not offer is added, so the style keeps it until changed.
        fonts = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.text_style_fonts)));
        if (!fonts.contains(style.fontFamily)) {
            fonts.add(style.fontFamily);
        }
        sizes = new ArrayList<>(Arrays.asList(TEXT_SIZES));
        if (!sizes.contains(style.textSize)) {
            sizes.add(style.textSize);
            // Sorting is needed only after an insertion, because TEXT_SIZES is already ascending.
            // For example, a size of 15 ends up between 14 and 16.
            Collections.sort(sizes);
        }
        bindSpinner(R.id.text_style_font, fonts, fonts.indexOf(style.fontFamily));
        bindSpinner(R.id.text_style_size, sizes, sizes.indexOf(style.textSize));
        bindSpinner(R.id.text_style_alignment, Arrays.asList(getResources().getStringArray(R.array.text_style_alignments)),
                Math.max(0, ALIGNMENTS.indexOf(style.alignment)));

        bindCheckBox(R.id.action_bold, (style.fontStyle & Typeface.BOLD) != 0);
        bindCheckBox(R.id.action_italic, (style.fontStyle & Typeface.ITALIC) != 0);
        bindCheckBox(R.id.text_style_underline, style.underline);
        bindCheckBox(R.id.text_style_strikethrough, style.strikethrough);

        findViewById(R.id.text_style_foreground).setOnClickListener(this);
        findViewById(R.id.text_style_background).setOnClickListener(this);
        findViewById(R.id.text_style_ok).setOnClickListener(this);
        findViewById(R.id.text_style_cancel).setOnClickListener(this);

        updatePreview();
    }

    private void bindSpinner(int id, List<?> entries, int selection) {
        // The adapter gets its own copy of the entries. Positions match fonts and sizes only as
        // long as those lists are not changed after binding.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, new ArrayList<Object>(entries));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(this);
    }

    private void bindCheckBox(int id, boolean checked) {
        CheckBox checkBox = findViewById(id);
        // The checked state is set before the listener is attached, so binding does not call
        // onCheckedChanged and rewrite the style.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    private void updatePreview() {
        preview.setText(SpanStyler.applyStyle(previewText, style));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int spinnerId = parent.getId();
        if (spinnerId == R.id.text_style_font) {
            // The adapter was built from this same list in the same order, so the position indexes
            // fonts directly.
            style.fontFamily = fonts.get(position);
        } else if (spinnerId == R.id.text_style_size) {
            style.textSize = sizes.get(position);
        } else if (spinnerId == R.id.text_style_alignment) {
            // Positions follow R.array.text_style_alignments. That array must keep the order of
            // ALIGNMENTS and have no more entries, or get throws IndexOutOfBoundsException.
            style.alignment = ALIGNMENTS.get(position);
        }
        updatePreview();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        int buttonId = button.getId();
        if (buttonId == R.id.action_bold) {
            // Bold and italic are separate bits of fontStyle, so toggling one keeps the other.
            // With BOLD 1 and ITALIC 2, unchecking bold on 3 gives 3 & ~1 = 2.
            style.fontStyle = checked ? style.fontStyle | Typeface.BOLD : style.fontStyle & ~Typeface.BOLD;
        } else if (buttonId == R.id.action_italic) {
            style.fontStyle = checked ? style.fontStyle | Typeface.ITALIC : style.fontStyle & ~Typeface.ITALIC;
        } else if (buttonId == R.id.text_style_underline) {
            style.underline = checked;
        } else if (buttonId == R.id.text_style_strikethrough) {
            style.strikethrough = checked;
        }
        updatePreview();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.text_style_foreground) {
            startActivityForResult(ColorPickerActivity.createIntent(this, style.foregroundColor, R.string.text_style_foreground), REQUEST_FOREGROUND_COLOR);
        } else if (viewId == R.id.text_style_background) {
            startActivityForResult(ColorPickerActivity.createIntent(this, style.backgroundColor, R.string.text_style_background), REQUEST_BACKGROUND_COLOR);
        } else if (viewId == R.id.text_style_ok) {
            Intent data = new Intent();
            // The result carries the style as currently edited, including the colours returned by
            // the picker.
            style.writeToIntent(data);
            setResult(RESULT_OK, data);
            finish();
        } else if (viewId == R.id.text_style_cancel) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the colour unchanged, and its data is not read.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_FOREGROUND_COLOR) {
            style.foregroundColor = ColorPickerActivity.getColorExtra(data);
        } else if (requestCode == REQUEST_BACKGROUND_COLOR) {
            style.backgroundColor = ColorPickerActivity.getColorExtra(data);
        }
        updatePreview();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited style is written to the bundle so that onCreate restores it instead of the
        // style in the intent.
        style.saveToBundle(outState);
    }
}
