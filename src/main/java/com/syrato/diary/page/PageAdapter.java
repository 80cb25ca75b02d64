/*
 * Feeds a page's content rows into a list and also acts as the loader callbacks that supply the
 * rows. onCreateLoader queries the contents provider for the current pageId, and onLoadFinished
 * swaps the resulting cursor in. Each row is copied into a ContentItem, whose type (1 text, 2
 * image) selects both the layout in newView and the binding in bindView. pageId must be non-null
 * before the loader is created, so setPageId has to run before initLoader for a page that gets its
 * id later. getContentAt lets the owning fragment read the item at a list position.
 */
package com.syrato.diary.page;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.cache.check.Preconditions;
import app.cache.io.BitmapLoader;

import com.syrato.diary.R;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.core.ImageRotationRegistry;
import com.syrato.libtextstyle.TextFormatter;
import com.syrato.widget.BitmapSource;
import com.syrato.widget.LoadableImageView;

class PageAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Kept for the loader and the ImageManager lookups; bindView uses this field rather than its
     * own context parameter.
     */
    private final Context context;
    /**
     * May be null for a page not yet saved; onCreateLoader rejects null, so the loader is started
     * only once an id exists.
     */
    private Long pageId;

    PageAdapter(Context context, Long pageId) {
        // Starts with no cursor, and flags 0 register no content observer, so new data arrives
        // only through onLoadFinished.
        super(context, null, 0);
        this.pageId = pageId;
        this.context = context;
    }

    /**
     * The cursor must already be on the wanted row. A read failure is passed to
     * Preconditions.throwLogged with the cursor's count and position, and whatever it returns is
     * thrown.
     */
    private ContentItem cursorToContent(Cursor c) {
        final ContentValues values = new ContentValues();
        try {
            DatabaseUtils.cursorRowToContentValues(c, values);
        } catch (IllegalStateException ex) {
            throw Preconditions.throwLogged(ex, "201708231628: count=", c.getCount(), " position=", c.getPosition());
        }
        return new ContentItem(values);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows of this page with non-null data are selected, oldest first by time; the Long
        // id is passed as the single selection argument.
        return new CursorLoader(
                context, DiaryPagesProvider.getContentsUri(),
                null, "pageid=? AND data IS NOT NULL",
                new String[] { Long.toString(Preconditions.requireNonNull(pageId)) },
                "time ASC");
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the loader's cursor so the adapter no longer reads a cursor the loader is about to
        // close.
        changeCursor(null);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int getItemViewType(int position) {
        // mDataValid and mCursor are CursorAdapter's own protected fields, hence the RestrictedApi
        // suppression. -1 is returned when there is no readable row; ListView treats -1 as the
        // ignored type and does not recycle that view.
        if (!mDataValid || mCursor == null || !mCursor.moveToPosition(position)) {
            return -1;
        }

        // Stored type 1 maps to view type 0 and type 2 to view type 1, so both values stay below
        // getViewTypeCount(); any other type is logged and thrown.
        switch (cursorToContent(mCursor).getType()) {
            case 1: return 0; // text
            case 2: return 1; // image
            default: throw Preconditions.throwLogged(new IllegalArgumentException("Invalid content type: " + cursorToContent(mCursor).getType()));
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return (0 and 1).
        return 2;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ContentItem item = cursorToContent(cursor);
        switch (item.getType()) {
            case 1: // text
                final TextView text = view.findViewById(R.id.text);
                // Null or empty data clears the view instead of being parsed.
                if (TextUtils.isEmpty(item.getData())) {
                    try {
                        text.setText("");
                    } catch (NullPointerException ex) {
                        throw Preconditions.throwLogged(ex, "201902091433:1");
                    }
                } else {
                    final Spanned spanned = TextFormatter.fromStoredString(item.getData(), 63);
                    try {
                        text.setText(spanned);
                    } catch (NullPointerException ex) {
                        // The text is built from the Spanned length and one
                        // {class,start,end,flags} entry per span, so the logged failure shows
                        // which spans were being set.
                        final StringBuilder sb = new StringBuilder("201902091433:1 l=");
                        sb.append(spanned.length());
                        sb.append(" s=[");
                        for (Object o : spanned.getSpans(0, spanned.length() , Object.class)) {
                            sb.append('{').append(o.getClass()).append(',').append(spanned.getSpanStart(o)).append(',').append(spanned.getSpanEnd(o)).append(',').append(spanned.getSpanFlags(o)).append('}');
                        }
                        throw Preconditions.throwLogged(ex, sb.append(']'));
                    }
                }
                break;

            case 2: // image
                final LoadableImageView image = view.findViewById(R.id.image);
                // For images, the row's data is the key into the shared bitmap cache, and the
                // rotation is looked up by the item's id, which must be non-null.
                final ImageManager manager = ImageManager.getInstance(this.context);
                final BitmapLoader loader = manager.getCache();
                final String key = item.getData();

                final ImageRotationRegistry rotationRegistry = manager.getRotationRegistry();
                final int rotation = rotationRegistry.getRotation(this.context, Preconditions.requireNonNull(item.id));
                image.setAdapter(new BitmapSource(loader, key, rotation));
                break;

            default: throw Preconditions.throwLogged(new IllegalArgumentException("Invalid content type: " + item.getType()));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Uses the same type codes as getItemViewType, so a recycled view given to bindView always
        // has the views that type expects.
        final ContentItem item = cursorToContent(cursor);
        final View view;
        switch (item.getType()) {
            case 1: // text
                view = LayoutInflater.from(context).inflate(R.layout.text_item, parent, false);
                break;

            case 2: // image
                view = LayoutInflater.from(context).inflate(R.layout.image_item, parent, false);
                break;

            default: throw Preconditions.throwLogged(new IllegalArgumentException("Invalid content type: " + item.getType()));
        }

        return view;
    }

    /**
     * Returns null while no cursor is loaded. Otherwise it moves the shared cursor, and a position
     * outside the cursor is logged and thrown.
     */
    ContentItem getContentAt(int pos) {
        final Cursor c = getCursor();
        if (c == null) {
            return null;
        }

        if (!c.moveToPosition(pos)) {
            throw Preconditions.throwLogged(new IndexOutOfBoundsException("Invalid position: " + pos));
        }
        return cursorToContent(c);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor before the list is told to redraw.
        changeCursor(data);
        notifyDataSetChanged();
    }

    /**
     * Only stores the id; the query uses it the next time the loader is created, which the caller
     * has to start.
     */
    void setPageId(long pageId) {
        this.pageId = pageId;
    }
}
