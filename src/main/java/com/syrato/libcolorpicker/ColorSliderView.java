/*
 * Draws a bar filled with a gradient from black to a destination color, plus a small round marker,
 * and turns the marker's position into a color scaled between black and that destination. Touches
 * move the marker along the bar's axis and report the scaled color to the listener;
 * setSelectedColor works the other way, turning a color into a marker position. Positions are in
 * pixels along the width or height, so onLayout recomputes the shader and marker when the size
 * changes; before layout a zero size puts the marker at 0. The marker is drawn in the inverse of
 * the selected color.
 */
package com.syrato.libcolorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorSliderView extends View {

    public interface ColorSelectionListener {
        void onColorSelected(int color);
    }

    public enum SliderOrientation {HORIZONTAL, Orientation, VERTICAL}

    private int dstColor;
    private int selectedColor;
    /**
     * Marker offset in pixels from the start of the bar, from 0 up to its width or height.
     */
    private float selectorPosition;
    private float selectorRadius;
    private SliderOrientation orientation;
    private ColorSelectionListener colorSelectionListener;
    private final Paint gradientPaint = new Paint();
    private final Paint markerPaint = new Paint();

    public ColorSliderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        readAttributes(context, attributeSet, 0, 0);
    }

    /**
     * Reads the orientation by its ordinal from the styled attributes, recycling the array even if
     * reading fails. It then installs the touch handler and converts the marker radius to pixels.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray styledAttrs = theme.obtainStyledAttributes(
                    attrs,
                    ColorSliderAttributes.styleableSliderAttrs,
                    defStyleAttr,
                    defStyle);
            try {
                orientation = SliderOrientation.values()[styledAttrs
                        .getInteger(ColorSliderAttributes.orientationIndex, 0)];
            } finally {
                styledAttrs.recycle();
            }
        }

        // Every touch event, including down, move and up, moves the marker and reports the color.
        // Returning true claims the gesture, so the later moves keep arriving.
        setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Touch position is clamped to the bar, so dragging past an end gives a factor of 0
                // or 1.
                selectorPosition = orientation == SliderOrientation.HORIZONTAL
                        ? Math.max(0, Math.min(event.getX(), getWidth()))
                        : Math.max(0, Math.min(event.getY(), getHeight()));

                updateMarkerColor();
                invalidate();

                if (colorSelectionListener != null) {
                    colorSelectionListener.onColorSelected(getSelectedColor());
                }
                return true;
            }
        });

        // marker radius is 3 density-independent units
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        selectorRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
    }

    private void updateShader() {
        LinearGradient shader;
        if (orientation == SliderOrientation.HORIZONTAL) {
            shader = new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, dstColor, Shader.TileMode.CLAMP);
        } else {
            shader = new LinearGradient(0, 0, 0, getHeight(), Color.BLACK, dstColor, Shader.TileMode.CLAMP);
        }
        gradientPaint.setShader(shader);
    }

    /**
     * Inverts each channel of the selected color so the marker contrasts with the bar; a selected
     * rgb(200, 0, 0) gives a marker of rgb(55, 255, 255).
     */
    private void updateMarkerColor() {
        int red = 255 - Color.red(getSelectedColor());
        int green = 255 - Color.green(getSelectedColor());
        int blue = 255 - Color.blue(getSelectedColor());
        markerPaint.setColor(Color.rgb(red, green, blue));
    }

    /**
     * Finds how far along the bar selectedColor sits by dividing it by the destination in the
     * first non-zero channel, trying red, then green, then blue. With destination GREEN and
     * selected green 128, a 200 pixel vertical bar puts the marker near 100.4. An all-zero
     * destination leaves the factor at 0.
     */
    private void updateSelectorPosition() {
        float dstColorFactorInv = 0;
        int redDst = Color.red(dstColor);
        if (redDst != 0) {
            int redSrc = Color.red(selectedColor);
            dstColorFactorInv = ((float) redSrc) / redDst;
        } else {
            int greenDst = Color.green(dstColor);
            if (greenDst != 0) {
                int greenSrc = Color.green(selectedColor);
                dstColorFactorInv = ((float) greenSrc) / greenDst;
            } else {
                int blueDst = Color.blue(dstColor);
                if (blueDst != 0) {
                    int blueSrc = Color.blue(selectedColor);
                    dstColorFactorInv = ((float) blueSrc) / blueDst;
                }
            }
        }
        int size = orientation == SliderOrientation.HORIZONTAL ? getWidth() : getHeight();
        selectorPosition = size * dstColorFactorInv;
        updateMarkerColor();
        invalidate();
    }

    /**
     * Scales every destination channel by the marker's fraction of the bar and rounds. Destination
     * RED with the marker at 150 of 300 gives round(127.5) = 128, so rgb(128, 0, 0). The result is
     * always opaque.
     */
    public int getSelectedColor() {
        int width = getWidth();
        float dstColorFactor;
        if (orientation == SliderOrientation.HORIZONTAL) {
            dstColorFactor = selectorPosition / width;
        } else {
            dstColorFactor = selectorPosition / getHeight();
        }

        int redDst = Color.red(dstColor);
        int blueDst = Color.blue(dstColor);
        int greenDst = Color.green(dstColor);

        int red = Math.round(redDst * dstColorFactor);
        int green = Math.round(greenDst * dstColorFactor);
        int blue = Math.round(blueDst * dstColorFactor);

        return Color.rgb(red, green, blue);
    }

    public final float getSelectorPositionForTests() {
        return selectorPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);

        float centerX, centerY;
        if (orientation == SliderOrientation.HORIZONTAL) {
            centerX = selectorPosition;
            centerY = getHeight() / 2f;
        } else {
            centerX = getWidth() / 2f;
            centerY = selectorPosition;
        }
        canvas.drawCircle(centerX, centerY, selectorRadius, markerPaint);
    }

    /**
     * The shader and the marker position both depend on size, so both are rebuilt only when the
     * bounds change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            updateShader();
            updateSelectorPosition();
        }
    }

    /**
     * Changing the destination rebuilds the gradient and the marker color but keeps the marker
     * position; callers that also need to move the marker call setSelectedColor afterwards.
     */
    public void setDstColor(int color) {
        dstColor = color;

        updateShader();
        updateMarkerColor();
        invalidate();
    }

    public void setOnColorSelectionListener(ColorSelectionListener listener) {
        colorSelectionListener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        updateSelectorPosition();
    }
}
