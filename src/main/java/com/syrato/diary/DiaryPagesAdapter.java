/*
 * Pager adapter whose items are diary dates in ascending order. Stored pages come from a
 * CursorLoader sorted by date, and dates without a stored page are inserted as pending DiaryPage
 * entries that use the current default background. The positions array maps each pager position to
 * a cursor row or to a negated date that keys pendingEntries, and a binary search over it turns
 * dates into positions. Item IDs are the date integers, so ViewPager2 keeps each page's fragment
 * state tied to its date. Each new cursor drops all pending entries and rebuilds the mapping,
 * after which today's date is inserted again.
 */
package com.syrato.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.cache.check.CompactDate;
import app.cache.check.Preconditions;

import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.page.PageFragment;

public class DiaryPagesAdapter extends FragmentStateAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	private final Context context;
	/**
	 * Keyed by the same negative values stored in positions, and cleared on every cursor swap.
	 */
	private final SparseArray<DiaryPage> pendingEntries = new SparseArray<>();
	private final DataChangeListener listener;
	// Non-negative values are cursor rows; negative values are negated dates of pages not yet stored.
	private int[] positions = new int[0];

	private Cursor cursor;
	/**
	 * Looked up once for each cursor in setCursor.
	 */
	private int dateColumn;


	public DiaryPagesAdapter(Context context, Fragment fragment, DataChangeListener listener) {
		super(fragment);
		this.context = context;
		this.listener = listener;
	}


	/**
	 * Binary search over dates that needs positions sorted by date, which holds because rows
	 * arrive ascending and insertDate uses the returned insertion point. A miss returns minus the
	 * insertion point minus one; for dates 10, 20, 30, searching 25 ends with low at 2 and returns
	 * -3.
	 */
	private int indexOfDate(int dateInt) {
		int low = 0;
		int high = positions.length - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			// getDateAt moves the shared cursor, so callers cannot rely on the cursor's position
			// afterwards.
			int midDateInt = getDateAt(mid);

			if (midDateInt < dateInt)
				low = mid + 1;
			else if (midDateInt > dateInt)
				high = mid - 1;
			else
				return mid;
		}

		return -(low + 1);
	}


	private int getDateAt(int position) {
		int rowId = positions[position];
		if (rowId >= 0) {
			cursor.moveToPosition(rowId);
			return cursor.getInt(dateColumn);
		} else
			return -rowId;
	}


	private void setCursor(Cursor newCursor) {
		this.cursor = newCursor;
		this.pendingEntries.clear();
		if (cursor != null) {
			this.positions = new int[cursor.getCount()];
			// Each row is mapped to its own index, because the loader already sorts the rows by
			// date.
			for (int i = 0; i < positions.length; i++)
				positions[i] = i;

			dateColumn = cursor.getColumnIndex("date");
		} else
			this.positions = new int[0];
	}


	@Override
	public boolean containsItem(long itemId) {
		// ViewPager2 asks this to decide whether a saved fragment's ID is still valid; the ID is
		// kept only if it fits in an int, is non-negative and its date still has a position.
		return itemId >= 0 && itemId <= Integer.MAX_VALUE && indexOfDate((int) itemId) >= 0;
	}


	@Override
	public Fragment createFragment(int position) {
		PageFragment fragment = new PageFragment();
		// The fragment gets a snapshot of the entry taken now; later changes reach it through
		// DiaryFragment.refreshCurrentPage.
		fragment.setArguments(PageFragment.createArguments(getEntry(position)));
		return fragment;
	}


	public CompactDate getDate(int position) {
		return CompactDate.fromInteger((int) getItemId(position));
	}


	DiaryPage getEntry(int position) {
		int rowId = positions[position];
		if (rowId >= 0) {
			cursor.moveToPosition(rowId);

			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return new DiaryPage(values);
		} else
			return pendingEntries.get(rowId);
	}


	@Override
	public int getItemCount() {
		return positions.length;
	}


	@Override
	public long getItemId(int position) {
		return getDateAt(position);
	}


	int addDate(CompactDate date) {
		return insertDate(date, true);
	}


	public int getPosition(CompactDate date) {
		int dateInt = date.toInt();

		int position = indexOfDate(dateInt);
		// Throws when the date has no entry, so callers such as scrollToDate call addDate first.
		Preconditions.requireTrue(position >= 0);
		return position;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(context, DiaryPagesProvider.getPagesUri(), null, null, null, "date ASC");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(cursor);
	}


	void onCursorLoaded(Cursor cursor) {
		setCursor(cursor);
		// Today's date is added without notifying, because onChanged and notifyDataSetChanged() below refresh
		// everything.
		insertDate(new CompactDate(), false);

		// The listener runs before notifyDataSetChanged, so DiaryFragment selects its page against
		// the new positions before the pager rebinds.
		listener.onChanged();

		notifyDataSetChanged();
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// With no cursor, the item count drops to zero and all pending entries are discarded.
		setCursor(null);
	}


	/**
	 * Returns the existing position when the date is present; otherwise it inserts a pending entry
	 * at the insertion point. For example, with positions [0, 1] holding dates 10 and 20,
	 * inserting 15 gets -2 from the search, resolves to position 1 and gives [0, -15, 1].
	 */
	private int insertDate(CompactDate date, boolean notify) {
		int dateInt = date.toInt();

		int position = indexOfDate(dateInt);
		if (position >= 0)
			return position;

		int rowId = -dateInt;
		// positions and pendingEntries change together, so a date that is missing from positions
		// must not have a pending entry either.
		Preconditions.requireTrue(pendingEntries.indexOfKey(rowId) < 0);

		long defaultId = BackgroundManager.getInstance(context).getDefaultId();
		pendingEntries.put(rowId, new DiaryPage(null, date, defaultId));

		int[] oldPositions = positions;
		int[] newPositions = new int[oldPositions.length + 1];
		positions = newPositions;

		position = -position - 1;
		newPositions[position] = rowId;
		// The old array is copied in two parts around the new slot: entries before the insertion
		// point keep their index, and the rest shift up by one.
		if (oldPositions.length > 0) {
			if (position > 0)
				System.arraycopy(oldPositions, 0, newPositions, 0, position);

			if (position < oldPositions.length)
				System.arraycopy(oldPositions, position, positions, position + 1, oldPositions.length - position);

		}

		if (notify)
			notifyItemInserted(position);

		return position;
	}




	public interface DataChangeListener {

		void onChanged();

	}

}
