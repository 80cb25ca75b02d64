/*
 * Draws a rectangular colour picker in which the colour at any point is baseColor plus fractions
 * of horizontalColor (growing to the right) and verticalColor (growing upwards). The user selects
 * a point by touch. setColors stores the three colours and rebuilds the gradient shader.
 * getSelectedColor computes the colour from the selector position, while setSelectedColor maps a
 * colour back to a position. When the layout bounds change, the shader is rebuilt for the new size
 * and the selector is repositioned from the stored selectedColor. The selector circle is drawn in
 * the inverse of the selected colour.
 */
package com.syrato.libcolorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPanelView extends View {

    private final PointF selectorPosition = new PointF();

    /**
     * selectedColor is only read by updateSelectorPosition; touches do not update it, so a later
     * bounds change moves the selector back to the last colour passed to setSelectedColor.
     */
    private int baseColor, horizontalColor, verticalColor, selectedColor;
    private float selectorRadius;

    private final Paint panelPaint = new Paint(), selectorPaint = new Paint();

    private OnColorSelectionListener colorSelectionListener;

    public interface OnColorSelectionListener {
        void onColorSelected(int selectedColor);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch event, including moves, updates the selection and notifies the
                // listener; a touch past an edge selects on that edge.
                selectorPosition.set(Math.max(0, Math.min(event.getX(), getWidth())),
                        Math.max(0, Math.min(event.getY(), getHeight())));
                // This must come after setting the position, because the selector colour is
                // computed from it.
                updateSelectorColor();
                invalidate();

                if (colorSelectionListener != null)
                    colorSelectionListener.onColorSelected(getSelectedColor());
                // Consuming the event keeps the following move and up events coming to this
                // listener.
                return true;
            }
        });

        // The selector radius is 3 dp converted to pixels for the current display.
        selectorRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
    }


    /**
     * The gradients use the view's current width and height, so they are rebuilt on every bounds
     * change. Halving the base and adding two halves brings the bottom-left corner back to
     * baseColor (odd channels lose one to integer division). The bottom-right corner is base plus
     * horizontal, and the top-left is base plus vertical.
     */
    private void updateShaders() {

        // paint color gradients in the given rectangle
        int baseColor50 = Color.rgb(Color.red(baseColor) / 2,
                Color.green(baseColor) / 2,
                Color.blue(baseColor) / 2);

        // For a base red of 200 and a horizontal red of 40, the horizontal gradient runs from 100
        // on the left to 140 on the right; adding the vertical gradient's 100 at the bottom gives
        // 200 and 240.
        int rightColor = Color.rgb(Color.red(baseColor50) + Color.red(horizontalColor),
                Color.green(baseColor50) + Color.green(horizontalColor),
                Color.blue(baseColor50) + Color.blue(horizontalColor));

        int bottomColor = Color.rgb(Color.red(baseColor50) + Color.red(verticalColor),
                Color.green(baseColor50) + Color.green(verticalColor),
                Color.blue(baseColor50) + Color.blue(verticalColor));

        Shader shaderRtoL = new LinearGradient(0, 0, getWidth(), 0,
                baseColor50, rightColor, Shader.TileMode.CLAMP);
        // This gradient runs from bottomColor at the top to the half base at the bottom, so the
        // vertical colour grows upwards, matching getSelectedColor's 1 - y/height.
        Shader shaderTtoB = new LinearGradient(0, 0, 0, getHeight(),
                bottomColor, baseColor50, Shader.TileMode.CLAMP);

        ComposeShader composedShader = new ComposeShader(shaderRtoL,
                shaderTtoB, new PorterDuffXfermode(PorterDuff.Mode.ADD));

        panelPaint.setShader(composedShader);
    }

    private void updateSelectorColor() {

        int selectedColor = getSelectedColor();
        // The circle is drawn in the inverse colour so it stands out against the panel; a white
        // selection gives a black circle.
        selectorPaint.setColor(Color.rgb(
                255 - Color.red(selectedColor),
                255 - Color.green(selectedColor),
                255 - Color.blue(selectedColor)
        ));
    }

    /**
     * Inverts getSelectedColor using the first nonzero channel of each gradient color; a full base
     * channel maps to 1.
     */
    private void updateSelectorPosition() {

        // determine the percentage
        float percentageX = 0;
        // Each axis is solved from the first channel in which its gradient colour is nonzero,
        // using selected = base + colour * percentage for that channel alone. For example, base
        // red 100, horizontal red 50 and selected red 125 give percentageX 0.5, the middle of the
        // width.
        float percentageY = 0;
        if (Color.red(horizontalColor) != 0) {
            percentageX = Color.red(baseColor) >= 255 ? 1 :
                    // this is the equation backwards
                    (Color.red(selectedColor) - Color.red(baseColor)) / (float) Color.red(horizontalColor);
        } else if (Color.green(horizontalColor) != 0) {
            percentageX = Color.green(baseColor) >= 255 ? 1 :
                    (Color.green(selectedColor) - Color.green(baseColor)) / (float) Color.green(horizontalColor);
        } else if (Color.blue(horizontalColor) != 0) {
            percentageX = Color.blue(baseColor) >= 255 ? 1 :
                    (Color.blue(selectedColor) - Color.blue(baseColor)) / (float) Color.blue(horizontalColor);
        }
        if (Color.red(verticalColor) != 0) {
            percentageY = Color.red(baseColor) >= 255 ? 1 :
                    (Color.red(selectedColor) - Color.red(baseColor)) / (float) Color.red(verticalColor);
        } else if (Color.green(verticalColor) != 0) {
            percentageY = Color.green(baseColor) >= 255 ? 1 :
                    (Color.green(selectedColor) - Color.green(baseColor)) / (float) Color.green(verticalColor);
        } else if (Color.blue(verticalColor) != 0) {
            percentageY = Color.blue(baseColor) >= 255 ? 1 :
                    (Color.blue(selectedColor) - Color.blue(baseColor)) / (float) Color.blue(verticalColor);
        }

        // now that we know the percentage for the color we can get the
        // appropriate pixel for the selector
        selectorPosition.set(percentageX * getWidth(), (1 - percentageY) * getHeight());
        updateSelectorColor();
        invalidate();
    }

    /**
     * The selector keeps its position, so it now shows whatever colour lies under it in the new
     * gradient; only its circle colour is recomputed.
     */
    public void setColors(int baseColor, int horizontalColor, int verticalColor) {

        this.baseColor = baseColor;
        this.horizontalColor = horizontalColor;
        this.verticalColor = verticalColor;
        updateShaders();
        updateSelectorColor();
        invalidate();
    }

    public int getSelectedColor() {

        // find percentage for vertical and horizontal colors
        float percentageX = selectorPosition.x / getWidth();
        float percentageY = 1 - (selectorPosition.y / getHeight());

        // calculate the change in red, green, and blue
        int hR = Color.red(horizontalColor);
        int hG = Color.green(horizontalColor);
        int hB = Color.blue(horizontalColor);
        int vR = Color.red(verticalColor);
        int vG = Color.green(verticalColor);
        int vB = Color.blue(verticalColor);

        // calculate the percentage for each color
        int r = Math.round((hR * percentageX) + (vR * percentageY));
        int g = Math.round((hG * percentageX) + (vG * percentageY));
        int b = Math.round((hB * percentageX) + (vB * percentageY));

        // interpolate the final colour
        return Color.rgb(
                Color.red(baseColor) + r,
                Color.green(baseColor) + g,
                Color.blue(baseColor) + b
        );
    }

    /**
     * Returns the live field rather than a copy, so changing it moves the selector without a
     * redraw.
     */
    public final PointF getSelectorPositionForTests() {
        return selectorPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // paint the whole rectangle based on the gradient
        canvas.drawRect(0, 0, getWidth(), getHeight(), panelPaint);

        // paint the currently selected color with a little circle
        canvas.drawCircle(selectorPosition.x, selectorPosition.y,
                selectorRadius, selectorPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // changed is true only when the view's bounds differ from the previous layout, which is
        // when the size-dependent shader and position go stale.
        if (changed) {
            updateShaders();
            updateSelectorPosition();
        }
    }

    /**
     * The listener is called on every touch event, moves included; passing null stops the
     * notifications.
     */
    public void setOnColorSelectionListener(OnColorSelectionListener colorSelectionListener) {
        this.colorSelectionListener = colorSelectionListener;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        // Before the first layout, width and height are zero, so the position is zero; the first
        // onLayout with changed bounds recomputes it from this stored colour.
        updateSelectorPosition();
    }
}
