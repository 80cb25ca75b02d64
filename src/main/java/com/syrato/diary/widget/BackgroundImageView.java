package com.syrato.diary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrato.diary.background.BackgroundBitmapRequest;
import com.syrato.diary.background.BackgroundManager;

public class BackgroundImageView extends AppCompatImageView implements BackgroundBitmapRequest.BitmapCallback {

    private Long backgroundId;
    private BackgroundBitmapRequest background;

    public BackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            refreshBackground();
        }
    }

    /**
     * Only asks for a bitmap once an id is set and the view has a nonzero size, since the request
     * is sized to width and height.
     */
    private void refreshBackground() {
        BackgroundBitmapRequest background;
        int w = getWidth(), h = getHeight();
        if (backgroundId != null && w > 0 && h > 0) {
            background = BackgroundManager.getInstance(getContext()).requestBitmap(backgroundId, w, h);
            // The same request object means nothing changed, so the image is left as is and no
            // second callback is added.
            if (background != this.background) {
                clearBackground();

                this.background = background;
                Bitmap bitmap = background.getBitmap();
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    // The bitmap is not ready yet; onBackgroundLoaded sets it later.
                    this.background.addCallback(this);
                }
            }
        }
    }

    private void clearBackground() {
        setImageBitmap(null);
        background = null;
    }

    @Override
    public void onBackgroundLoaded(BackgroundBitmapRequest background, Bitmap bitmap) {
        // Ignores loads for a request this view has since replaced, so a late result cannot
        // overwrite the current image.
        if (background == this.background) {
            setImageBitmap(bitmap);
        }
    }

    /**
     * Throws NullPointerException on unboxing if no id has been set yet.
     */
    public final long getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(long backgroundId) {
        this.backgroundId = backgroundId;
        refreshBackground();
    }
}
