/*
 * An image view that shows the bitmap of an attached BitmapSource, requested at the view's
 * laid-out size and optionally cross-faded from the previous image. setAdapter registers an
 * observer that calls showBitmap on each change. Any image set from outside through the setImage
 * methods first detaches the source. showBitmap raises the updating flag so that its own calls do
 * not detach it.
 */
package com.syrato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageView;

import app.ResourceIds;
import app.cache.check.Preconditions;

public class LoadableImageView extends AppCompatImageView {

    private BitmapSource adapter;
    private DataSetObserver dataObserver;
    private int viewWidth;
    private int viewHeight;
    /**
     * True only inside showBitmap; it tells the setImage overrides that the change comes from the
     * adapter.
     */
    private boolean updating;
    private int transitionDuration;

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.LOADABLE_IMAGE_VIEW_ATTRS, defStyleAttr, 0);

        try {
            // A missing attribute gives 0, which disables the cross-fade.
            transitionDuration = a.getInteger(ResourceIds.TRANSITION_DURATION_INDEX, 0);

        } finally {
            a.recycle();
        }
    }

    private void showBitmap(Bitmap bitmap) {
        updating = true;

        // With no image shown yet there is nothing to fade from.
        if (transitionDuration == 0 || getDrawable() == null) {
            setImageBitmap(bitmap);

        } else {
            // Both layers are fitted to the current view size, so images of different sizes are
            // drawn at the same place and scale during the fade.
            final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                    fitDrawable(getDrawable()),
                    fitDrawable(new BitmapDrawable(getResources(), bitmap))
            });
            setImageDrawable(transition);
            transition.setCrossFadeEnabled(true);
            transition.startTransition(transitionDuration);
        }
        updating = false;
    }

    /**
     * Wraps a drawable so it is drawn centered at the view's size, scaled by one factor for both
     * axes. In a 200x100 view, 400x100 shrinks by 0.5 to 200x50 with insets of 25 top and bottom.
     * 50x50 grows by min(4,2)=2 to 100x100 with insets of 50 left and right. 200x50 needs no
     * scaling and gets the 25 insets directly.
     */
    private Drawable fitDrawable(final Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();

        if (w != viewWidth || h != viewHeight) {
            // scale ratios to fit the drawable into the view
            final Float wr;
            final Float hr;

            if (w > viewWidth || h > viewHeight) {
                wr = w > viewWidth ? (float) viewWidth / w : 1;
                hr = h > viewHeight ? (float) viewHeight / h : 1;

            } else if (w < viewWidth && h < viewHeight) {
                wr = (float) viewWidth / w;
                hr = (float) viewHeight / h;

            } else wr = hr = null;

            final Drawable d1;
            if (wr != null) {
                // need to resize
                final float f = Math.min(wr, hr);
                d1 = new ScaleDrawable(d, Gravity.CENTER, f, f);
                // A ScaleDrawable at the default level 0 draws nothing, so the level is set to the
                // maximum of 10000.
                d1.setLevel(10000);
                // Compound assignment truncates to int; for example, 333 * 0.5 gives 166.
                w *= f;
                h *= f;

                if (w == viewWidth && h == viewHeight) {
                    return d1; // have same dimensions after resizing
                }
            } else d1 = d; // need to inset because of difference in aspect ratio

            // draw centered because of difference in aspect ratio
            Preconditions.requireTrue(w <= viewWidth);
            Preconditions.requireTrue(h <= viewHeight);

            // Integer halving puts any odd pixel on the right or bottom, since those insets take
            // the remainder.
            final int insetLeft = (viewWidth - w) / 2;
            final int insetTop = (viewHeight - h) / 2;
            final Drawable d2 = new InsetDrawable(d1,
                    insetLeft, insetTop,
                    viewWidth - w - insetLeft, viewHeight - h - insetTop);
            d2.setLevel(10000);
            return d2;
        } else {
            return d; // same dimensions
        }
    }

    private void updateSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // A zero width or height, as before the first layout, records the size but does not load;
        // onLayout starts the load later.
        if (w != 0 && h != 0) adapter.load(w, h);
    }

    private void detachAdapter() {
        adapter.unregisterObserver(dataObserver);
        // The adapter is cleared before setImageBitmap runs, so that override does not call back
        // into detachAdapter.
        adapter.cancelLoad();
        adapter = null;
        setImageBitmap(null);
    }

    public final BitmapSource getAdapter() {
        return adapter;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && adapter != null) {
            final int w = right - left;
            final int h = bottom - top;
            // Only growth reloads. When the view shrinks, the loaded bitmap is kept and the stored
            // size stays at the larger value.
            if (w > viewWidth || h > viewHeight) updateSize(w, h);
        }
    }

    public void setAdapter(BitmapSource adapter) {
        if (this.adapter != null) detachAdapter();

        this.adapter = adapter;

        if (adapter != null) {
            if (dataObserver == null) {
                // One observer is shared across adapters and reads the current adapter field, so
                // after a swap it shows the new source's bitmap.
                dataObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        showBitmap(LoadableImageView.this.adapter.getBitmap());
                    }
                };
            }
            this.adapter.registerObserver(dataObserver);
            updateSize(getWidth(), getHeight());
        } else {
            dataObserver = null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // An image set from outside means the adapter no longer owns the content. It is detached
        // and its load cancelled, and the view is cleared, before the new image is set.
        if (!updating && adapter != null) detachAdapter();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!updating && adapter != null) detachAdapter();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageIcon(Icon icon) {
        if (!updating && adapter != null) detachAdapter();
        super.setImageIcon(icon);
    }

    @Override
    public void setImageResource(int resId) {
        if (!updating && adapter != null) detachAdapter();
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!updating && adapter != null) detachAdapter();
        super.setImageURI(uri);
    }
}
