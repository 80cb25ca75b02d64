/*
 * Feeds the background grid from a cursor of background ids and also acts as the cursor loader's
 * callbacks. The adapter starts without a cursor. onCreateLoader queries the backgrounds URI for
 * _id only, in ascending order, and onLoadFinished swaps the result in. bindView then gives each
 * grid cell its background id.
 */
package com.syrato.diary.background;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.syrato.diary.R;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.widget.BackgroundImageView;

class BackgroundGridAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Context context;


    public BackgroundGridAdapter(Context context) {
        super(context, null, 0);
        this.context = context;
    }

    private long getId(Cursor cursor) {
        // Works on any cursor that has an _id column; the loader projection provides one.
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = DiaryPagesProvider.getBackgroundsUri();
        return new CursorLoader(context, uri, new String[]{"_id"}, null, null, "_id ASC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = getId(cursor);
        // The item layout's root must be a BackgroundImageView for this cast to succeed.
        BackgroundImageView imageView = (BackgroundImageView) view;
        imageView.setBackgroundId(id);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        return inflater.inflate(R.layout.background_grid_item, parent, false);
    }

    /**
     * Moves the adapter's cursor to the given row and reads its id; a cursor must already have
     * been loaded.
     */
    public long getBackgroundId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return getId(c);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursor(data);
    }
}
