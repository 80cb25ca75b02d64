/*
 * Lets the user edit one color through three decimal channel fields, a hex field, a one-channel
 * slider and a two-channel panel, and returns the result in an Intent extra named color. Every
 * widget writes into selectedColor and then calls the update methods for the other widgets, so all
 * views are re-derived from that one field. The channel field picks which of red, green or blue
 * the slider controls, and the panel works on the other two. State comes from the saved bundle or
 * the launching Intent before the layout is set, because every setup method draws from it at once.
 */
package com.syrato.libcolorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrato.app.BaseActivity;

import java.util.Locale;

public class ColorPickerActivity extends BaseActivity {

    /**
     * Pairs a reader for one channel with a builder that returns selectedColor with that channel
     * replaced, so applyChannelInput can serve all three decimal fields. The builder reads
     * selectedColor when it is called, so it always starts from the latest color.
     */
    private abstract static class ChannelEditor {
        protected abstract int getChannelValue(int color);
        protected abstract int withChannelValue(int value);
    }

    private enum Channel {
        RED, GREEN, BLUE
    }

    /**
     * The channel the slider edits; the panel covers the remaining two. It is saved and restored
     * by its ordinal, so reordering the constants changes what older saved states restore to.
     */
    private Channel channel = Channel.RED;
    /**
     * Color shown in the old color view. It is set only in onCreate and falls back to the starting
     * selected color when no old_color value is given, which createIntent never supplies.
     */
    private int oldColor;
    /**
     * Working color including alpha; no control edits alpha, and every change path copies it
     * forward from the previous value.
     */
    private int selectedColor;
    private int titleResId;

    /**
     * Parses six hex digits from the field into red, green and blue, keeping alpha. Text equal to
     * the current hex does nothing; any other length or an unparsable pair restores the current
     * hex. A valid entry is rewritten in canonical lowercase, so FF8000 becomes ff8000, and then
     * every other widget is refreshed from the new color.
     */
    private void applyHexInput(final EditText field) {
        String hex = ColorHexFormatter.toHex(selectedColor);
        String input = field.getText().toString();
        if (input.equals(hex)) {
            return;
        }

        if (input.length() != 6) {
            field.setText(hex);
            return;
        }

        int r;
        int g;
        int b;
        try {
            r = Integer.parseInt(input.substring(0, 2), 16);
            g = Integer.parseInt(input.substring(2, 4), 16);
            b = Integer.parseInt(input.substring(4), 16);
        } catch (NumberFormatException e) {
            field.setText(hex);
            return;
        }

        // parseInt accepts a leading sign, so a pair like -1 parses to a negative number and is
        // rejected here, while +f parses to 15 and is later rewritten as 0f.
        if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
            field.setText(hex);
            return;
        }

        int a = Color.alpha(selectedColor);
        int color = Color.argb(a, r, g, b);
        String fmt = ColorHexFormatter.toHex(color);
        if (!input.equals(fmt)) {
            field.setText(fmt);
        }

        // Hex input can change all three channels, so all three fields, the slider and the panel
        // are refreshed, unlike the single-channel paths.
        selectedColor = color;
        updateRedField();
        updateBlueField();
        updateGreenField();
        updateSlider();
        updatePanel();
        updatePreview();
    }

    /**
     * Builds the launch Intent with the starting color and a title resource; the result comes back
     * under the same color key, which getColorExtra reads.
     */
    public static Intent createIntent(Context context, int color, int resourceId) {
        Intent intent = new Intent(context, ColorPickerActivity.class);
        intent.putExtra("color", color);
        intent.putExtra("title_id", resourceId);
        return intent;
    }

    /**
     * Reads the picked color from a result Intent, giving opaque black when the extra is absent.
     */
    public static int getColorExtra(Intent intent) {
        return intent.getIntExtra("color", Color.BLACK);
    }

    private void setupBlueInput() {
        updateBlueField();
        bindChannelInput(ColorPickerViewIds.blueValue, new ChannelEditor() {
            @Override
            protected int getChannelValue(int color) {
                return Color.blue(color);
            }

            @Override
            protected int withChannelValue(int value) {
                return Color.argb(
                        Color.alpha(selectedColor),
                        Color.red(selectedColor),
                        Color.green(selectedColor),
                        value);
            }
        });
    }

    private void setupBlueRadio() {
        bindChannelRadio(ColorPickerViewIds.blueRadio, Channel.BLUE);
    }

    /**
     * Commits a channel field on the keyboard's Done action or when the field loses focus, so
     * typed text takes effect without a separate button. Done also hides the soft keyboard and
     * consumes the action; other actions are passed on by returning false.
     */
    private void bindChannelInput(int editTextId, final ChannelEditor editor) {
        final EditText field = findViewById(editTextId);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    applyChannelInput(field, editor);
                    return true;
                }
                return false;
            }
        });
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    applyChannelInput(field, editor);
                }
            }
        });
    }

    /**
     * Draws the panel for the current state first, then on each pick refreshes only the fields of
     * the two panel channels, plus the preview and hex.
     */
    private void setupColorPanel() {
        updatePanel();
        ColorPanelView view = findViewById(ColorPickerViewIds.colorPanel);
        view.setOnColorSelectionListener(new ColorPanelView.OnColorSelectionListener() {

            @Override
            public void onColorSelected(int color) {
                // The panel changes the two channels that are not selected, so only those fields
                // update; the slider keeps its value, and alpha is kept.
                selectedColor = Color.argb(Color.alpha(selectedColor), Color.red(color),
                        Color.green(color), Color.blue(color));
                switch (channel) {
                    case RED:
                        updateGreenField();
                        updateBlueField();
                        break;
                    case GREEN:
                        updateRedField();
                        updateBlueField();
                        break;
                    case BLUE:
                        updateRedField();
                        updateGreenField();
                        break;
                    default:
                        throw new IllegalStateException();
                }
                updatePreview();
                updateHexField();
            }
        });
    }

    /**
     * Syncs the button's checked state with channel, then on a click that leaves it checked makes
     * its channel current, clears the other two buttons and redraws the slider and panel for the
     * new channel. The numeric fields and selectedColor stay as they are, because only the view of
     * the color changes.
     */
    private void bindChannelRadio(int id, final Channel targetChannel) {
        RadioButton radioButton = findViewById(id);
        updateRadio(id, targetChannel);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = (RadioButton) v;
                // A click that leaves the button unchecked changes nothing.
                if (!radioButton.isChecked()) {
                    return;
                }
                channel = targetChannel;
                switch (channel) {
                    case RED:
                        updateRadio(ColorPickerViewIds.greenRadio, Channel.GREEN);
                        updateRadio(ColorPickerViewIds.blueRadio, Channel.BLUE);
                        break;
                    case GREEN:
                        updateRadio(ColorPickerViewIds.redRadio, Channel.RED);
                        updateRadio(ColorPickerViewIds.blueRadio, Channel.BLUE);
                        break;
                    case BLUE:
                        updateRadio(ColorPickerViewIds.redRadio, Channel.RED);
                        updateRadio(ColorPickerViewIds.greenRadio, Channel.GREEN);
                        break;
                    default:
                }
                updateSlider();
                updatePanel();
            }
        });
    }

    /**
     * Positions the slider for the current channel, then on each move copies only that channel
     * from the slider color into selectedColor and refreshes the matching field, the panel, the
     * preview and hex.
     */
    private void setupSlider() {
        updateSlider();
        ColorSliderView colorSliderView = findViewById(ColorPickerViewIds.colorSlider);
        colorSliderView.setOnColorSelectionListener(new ColorSliderView.ColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                switch (channel) {
                    case RED:
                        // Alpha is kept, as the hex and channel fields keep it.
                        selectedColor = Color.argb(Color.alpha(selectedColor), Color.red(color),
                                Color.green(selectedColor), Color.blue(selectedColor));
                        updateRedField();
                        break;
                    case GREEN:
                        selectedColor = Color.argb(Color.alpha(selectedColor), Color.red(selectedColor),
                                Color.green(color), Color.blue(selectedColor));
                        updateGreenField();
                        break;
                    case BLUE:
                        selectedColor = Color.argb(Color.alpha(selectedColor), Color.red(selectedColor),
                                Color.green(selectedColor), Color.blue(color));
                        updateBlueField();
                        break;
                    default:
                        throw new IllegalStateException();
                }
                updatePanel();
                updatePreview();
                updateHexField();
            }
        });
    }

    private void setupGreenInput() {
        updateGreenField();
        bindChannelInput(ColorPickerViewIds.greenValue, new ChannelEditor() {
            @Override
            protected int getChannelValue(int color) {
                return Color.green(color);
            }

            @Override
            protected int withChannelValue(int value) {
                return Color.argb(
                        Color.alpha(selectedColor),
                        Color.red(selectedColor),
                        value,
                        Color.blue(selectedColor));
            }
        });
    }

    private void setupGreenRadio() {
        bindChannelRadio(ColorPickerViewIds.greenRadio, Channel.GREEN);
    }

    /**
     * Uses the same commit rules as the channel fields: Done or loss of focus applies the hex
     * text.
     */
    private void setupHexInput() {
        updateHexField();
        final EditText field = findViewById(ColorPickerViewIds.hexValue);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    applyHexInput(field);
                    return true;
                }
                return false;
            }
        });
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    applyHexInput(field);
                }
            }
        });
    }

    private void setupPreview() {
        updatePreview();
    }

    /**
     * The old color is drawn once here; nothing later changes oldColor.
     */
    private void setupOldColorView() {
        View view = findViewById(ColorPickerViewIds.oldColorView);
        view.setBackgroundColor(oldColor);
    }

    private void setupRedInput() {
        updateRedField();
        bindChannelInput(ColorPickerViewIds.redValue, new ChannelEditor() {
            @Override
            protected int getChannelValue(int color) {
                return Color.red(color);
            }

            @Override
            protected int withChannelValue(int value) {
                return Color.argb(
                        Color.alpha(selectedColor),
                        value,
                        Color.green(selectedColor),
                        Color.blue(selectedColor));
            }
        });
    }

    private void setupRedRadio() {
        bindChannelRadio(ColorPickerViewIds.redRadio, Channel.RED);
    }

    /**
     * Sends back the working color, alpha included, as RESULT_OK under the key the caller reads
     * with getColorExtra, then closes.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("color", selectedColor);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateBlueField() {
        setFieldValue(ColorPickerViewIds.blueValue, Color.blue(selectedColor));
    }

    /**
     * Writes the decimal value only when the text differs, so a field already showing it is left
     * untouched.
     */
    @SuppressLint("SetTextI18n")
    private void setFieldValue(int fieldId, int value) {
        EditText text = findViewById(fieldId);
        String s = Integer.toString(value);
        if (!text.getText().toString().equals(s)) {
            text.setText(s);
        }
    }

    /**
     * Gives the panel a color holding only the slider channel's current value plus the pure colors
     * of the two other channels, then marks the full current color. For channel RED and a red
     * value of 64, the first color is rgb(64, 0, 0), followed by BLUE and GREEN.
     */
    private void updatePanel() {
        ColorPanelView view = findViewById(ColorPickerViewIds.colorPanel);
        switch (channel) {
            case RED:
                view.setColors(
                        Color.rgb(Color.red(selectedColor), 0, 0),
                        Color.BLUE,
                        Color.GREEN);
                break;
            case GREEN:
                view.setColors(
                        Color.rgb(0, Color.green(selectedColor), 0),
                        Color.BLUE,
                        Color.RED);
                break;
            case BLUE:
                view.setColors(
                        Color.rgb(0, 0, Color.blue(selectedColor)),
                        Color.RED,
                        Color.GREEN);
                break;
            default:
                throw new IllegalStateException();
        }
        view.setSelectedColor(selectedColor);
    }

    /**
     * Checks the button only when its channel is current, and calls setChecked only if the state
     * differs.
     */
    private void updateRadio(int radioResId, Channel channel) {
        RadioButton radioButton = findViewById(radioResId);
        boolean isChecked = this.channel == channel;
        if (radioButton.isChecked() != isChecked) {
            radioButton.setChecked(isChecked);
        }
    }

    /**
     * Makes the slider gradient run to the pure channel color and gives it a color holding only
     * that channel, so the marker sits at value/255 of the bar; green 128 on a 300 pixel bar lands
     * near 150.6. setDstColor must come first, because the slider computes the marker position
     * against its current destination color.
     */
    private void updateSlider() {
        ColorSliderView view = findViewById(ColorPickerViewIds.colorSlider);
        int color;
        switch (channel) {
            case RED:
                view.setDstColor(Color.RED);
                color = Color.rgb(Color.red(selectedColor), 0, 0);
                break;
            case GREEN:
                view.setDstColor(Color.GREEN);
                color = Color.rgb(0, Color.green(selectedColor), 0);
                break;
            case BLUE:
                view.setDstColor(Color.BLUE);
                color = Color.rgb(0, 0, Color.blue(selectedColor));
                break;
            default:
                throw new IllegalStateException();
        }
        view.setSelectedColor(color);
    }

    private void updateGreenField() {
        setFieldValue(ColorPickerViewIds.greenValue, Color.green(selectedColor));
    }

    /**
     * Rewrites the hex field only when it disagrees with selectedColor; the field never shows
     * alpha.
     */
    private void updateHexField() {
        EditText text = findViewById(ColorPickerViewIds.hexValue);
        String hex = ColorHexFormatter.toHex(selectedColor);
        if (!text.getText().toString().equals(hex)) {
            text.setText(hex);
        }
    }

    private void updatePreview() {
        View view = findViewById(ColorPickerViewIds.newColorView);
        view.setBackgroundColor(selectedColor);
    }

    private void updateRedField() {
        setFieldValue(ColorPickerViewIds.redValue, Color.red(selectedColor));
    }

    /**
     * Commits one decimal field. Text equal to the current value is ignored; empty, non-numeric or
     * out-of-range text such as 256 restores the current value. Accepted text is rewritten in
     * plain form, so 007 becomes 7, and then the channel is replaced and the slider, panel,
     * preview and hex are refreshed. The other two fields need no update because their channels
     * are unchanged.
     */
    private void applyChannelInput(final EditText field, ChannelEditor editor) {
        int currentValue = editor.getChannelValue(selectedColor);
        String fmt = String.format(Locale.getDefault(), "%d", currentValue);

        String input = field.getText().toString();
        if (input.equals(fmt)) {
            return;
        }

        // -1 stands for unparsable text, so the range check below rejects it as well.
        int v = -1;
        try {
            v = Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
        }

        if (v < 0 || v > 255) {
            field.setText(fmt);
            return;
        }

        String newFmt = String.format(Locale.getDefault(), "%d", v);
        if (!input.equals(newFmt)) {
            field.setText(newFmt);
        }

        selectedColor = editor.withChannelValue(v);

        updateSlider();
        updatePanel();
        updatePreview();
        updateHexField();
    }

    /**
     * Restores state from the saved bundle when recreating, otherwise from the launching Intent.
     * This must finish before the setup calls, which read channel, selectedColor and oldColor to
     * draw the views. Without a saved state, channel stays RED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getInt("color", Color.BLACK);
            oldColor = savedInstanceState.getInt("old_color", selectedColor);

            int colorIndex = savedInstanceState.getInt("constant_color", 0);
            // The ordinal written by onSaveInstanceState selects the channel; a missing value
            // gives RED.
            channel = Channel.values()[colorIndex];
            titleResId = savedInstanceState.getInt("title_id");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                selectedColor = intent.getIntExtra("color", Color.BLACK);
                oldColor = intent.getIntExtra("old_color", selectedColor);
                titleResId = intent.getIntExtra("title_id", 0);
            }
        }

        setContentView(ColorPickerLayout.layoutColorPicker);
        setTitle(titleResId);

        // Each setup draws its view from the restored state and then attaches listeners; every
        // view lookup needs the layout set above.
        setupRedRadio();
        setupGreenRadio();
        setupBlueRadio();
        setupRedInput();
        setupGreenInput();
        setupBlueInput();
        setupSlider();
        setupColorPanel();
        setupOldColorView();
        setupPreview();
        setupHexInput();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ColorPickerMenu.menuColorPicker, menu);
        return true;
    }

    /**
     * OK returns the working color, cancel returns RESULT_CANCELED with no data, and any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();

        if (viewId == ColorPickerViewIds.okAction) {
            returnResult();
            return true;
        }

        if (viewId == ColorPickerViewIds.cancelAction) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the same keys onCreate reads, so the working color, old color, slider channel and
     * title survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("color", selectedColor);
        outState.putInt("old_color", oldColor);

        outState.putInt("constant_color", channel.ordinal());
        outState.putInt("title_id", titleResId);
    }
}
