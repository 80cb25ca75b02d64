/*
 * Shows diary pages, one per date, in a ViewPager2 backed by DiaryPagesAdapter, whose cursor
 * loader is started in onViewCreated. When a load finishes, the adapter calls onChanged here,
 * which marks the fragment ready, makes sure currentDate has a page, selects it and calls the
 * host's onReset. PageFragment reports itself through onPageAttached and onPageDetached, and the
 * fragment keeps only a weak reference to it. Menu actions, new content, URIs and activity results
 * are passed to that page, and a result that arrives before any page is attached waits in
 * pendingAction. The host activity must implement DiaryHost.
 */
package com.syrato.diary;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.check.CompactDate;
import app.cache.check.Preconditions;

import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.background.BackgroundTarget;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.diary.page.PageFragment;

import java.lang.ref.WeakReference;

public class DiaryFragment extends Fragment implements DiaryPagesAdapter.DataChangeListener {

	private DiaryHost host;
	private ViewPager2 pager;
	/**
	 * Becomes true on the first completed load in onChanged and is never set back to false here.
	 */
	private boolean ready;
	/**
	 * Date of the selected page, updated by the page-change callback and saved as an integer
	 * across recreation.
	 */
	private CompactDate currentDate;
	/**
	 * A weak reference, so a destroyed page is not kept alive; it starts empty, so getCurrentPage
	 * returns null until a page attaches.
	 */
	private WeakReference<PageFragment> currentPage = new WeakReference<>(null);
	/**
	 * Holds at most one undelivered action; a second early activity result replaces the first.
	 */
	private Runnable pendingAction;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diary_fragment, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The saved integer round-trips through CompactDate.toInt and fromInteger; without one, a
		// new CompactDate() is used.
		if (savedInstanceState != null && savedInstanceState.containsKey("current_page_date"))
			this.currentDate = CompactDate.fromInteger(savedInstanceState.getInt("current_page_date"));
		else
			this.currentDate = new CompactDate();

		final DiaryPagesAdapter adapter = new DiaryPagesAdapter(requireContext(), this, this);
		this.pager = view.findViewById(R.id.diary_pages);
		this.pager.setAdapter(adapter);

		// Any full data change, such as a reload, pushes the fresh entry for the attached page
		// into that page's fragment.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				refreshCurrentPage();
			}
		});

		this.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				DiaryFragment.this.currentDate = adapter.getDate(position);
			}
		});

		// The adapter is the loader callback, so a finished load goes through onLoadFinished and
		// onCursorLoaded to this fragment's onChanged.
		LoaderManager.getInstance(this).initLoader(0, null, adapter);
	}


	public void scrollToDate(final CompactDate date) {
		final DiaryPagesAdapter adapter = (DiaryPagesAdapter) pager.getAdapter();
		Preconditions.checkNonNull(adapter);
		// addDate inserts a pending page when the date has no entry, so the getPosition call below
		// cannot fail its check.
		adapter.addDate(date);

		final int position = adapter.getPosition(date);
		// The selection is deferred to a later pager message, so it re-checks that the fragment is
		// still added and that the position is still in range, because the adapter may have
		// reloaded in the meantime.
		pager.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && !isRemoving() && !isDetached()) {
					DiaryPagesAdapter currentAdapter = (DiaryPagesAdapter) pager.getAdapter();
					Preconditions.requireNonNull(currentAdapter);
					if (position < currentAdapter.getItemCount())
						pager.setCurrentItem(position, false);
				}
			}
		});
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("current_page_date", this.currentDate.toInt());
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.page_fragment, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_calendar) {
			host.showCalendar();
			return true;
		}

		PageFragment fragment = getCurrentPage();
		// The calendar action is handled here; any other item goes to the attached page first and
		// falls back to super when there is no page or the page does not handle it.
		return fragment != null && fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}


	public PageFragment getCurrentPage() {
		return this.currentPage.get();
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		host = (DiaryHost) context;
	}


	@Override
	public void onDetach() {
		host = null;
		super.onDetach();
	}


	public final boolean isReady() {
		return ready;
	}


	@Override
	public void onChanged() {
		// Called from the adapter's onCursorLoaded after the cursor swap and before
		// notifyDataSetChanged; addDate gives currentDate a position even when that date has no
		// stored page.
		ready = true;

		DiaryPagesAdapter adapter = (DiaryPagesAdapter) pager.getAdapter();
		Preconditions.checkNonNull(adapter);
		int position = adapter.addDate(currentDate);
		pager.setCurrentItem(position, false);

		host.onReset();
	}


	/**
	 * Throws IllegalArgumentException for any target not handled below, and does nothing if the
	 * fragment has no context.
	 */
	public void applyBackground(long backgroundId, BackgroundTarget target) {
		Context context = getContext();
		if (context == null)
			return;

		// For CURRENT_PAGE only the visible page changes. NEW_PAGES also changes the default used
		// for future pages, and ALL_PAGES updates every stored page through the repository.
		switch (target) {
			case CURRENT_PAGE: {
				PageFragment page = this.getCurrentPage();
				if (page != null)
					page.savePage(context, backgroundId);

				break;
			}
			case NEW_PAGES: {
				BackgroundManager.getInstance(context).setDefaultId(context, backgroundId);

				PageFragment page = this.getCurrentPage();
				if (page != null)
					page.savePage(context, backgroundId);

				break;
			}

			case ALL_PAGES: {
				BackgroundManager.getInstance(context).setDefaultId(context, backgroundId);

				Uri uri = DiaryPagesProvider.getPagesUri();
				ContentValues values = new ContentValues();
				ContentRepository repository = new ContentRepository(context);
				// One ContentValues is refilled for each row, and the repository is closed in
				// finally even if an update throws, while try-with-resources closes the cursor.
				try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
					while (cursor.moveToNext()) {
						DatabaseUtils.cursorRowToContentValues(cursor, values);
						DiaryPage page = new DiaryPage(values);
						page.setBackgroundId(backgroundId);
						repository.updatePage(page);
					}
				} finally {
					repository.close();
				}

				break;
			}
			default:
				throw new IllegalArgumentException("Unknown background target: " + target);
		}
	}


	public void addContentOfType(int type) {
		PageFragment fragment = getCurrentPage();
		// Throws when no page is attached, as do passUriToPage and any other caller that requires
		// a current page.
		Preconditions.requireNonNull(fragment);
		fragment.addContentOfType(type);
	}


	public void onPageAttached(final PageFragment fragment) {
		// The most recently attached page becomes current and is refreshed at once from the
		// adapter. A waiting action is posted to the view so it runs after this call returns, and
		// it is kept for a later page if there is no view yet.
		this.currentPage = new WeakReference<PageFragment>(fragment);
		this.refreshCurrentPage();

		if (pendingAction != null) {
			View view = getView();
			if (view != null) {
				view.post(pendingAction);
				pendingAction = null;
			}
		}
	}


	public void onPageDetached(PageFragment fragment) {
		// The reference is cleared only when the detaching page is the current one, so a late
		// detach of an older page does not drop a newer one.
		if (fragment == this.currentPage.get())
			this.currentPage.clear();
	}


	private void refreshCurrentPage() {
		PageFragment current = this.currentPage.get();
		if (current != null) {
			DiaryPagesAdapter adapter = (DiaryPagesAdapter) pager.getAdapter();
			Preconditions.checkNonNull(adapter);
			// The entry is looked up by the page's date, not its old position, so the page gets
			// the latest cursor row or pending entry; getPosition throws if that date is gone.
			DiaryPage page = adapter.getEntry(adapter.getPosition(current.getPage().getDate()));
			current.applyPageUpdate(page);
		}
	}


	public void passUriToPage(Uri uri) {
		final PageFragment fragment = getCurrentPage();
		Preconditions.requireNonNull(fragment);
		fragment.addContentFromUri(uri);
	}


	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final PageFragment page = getCurrentPage();
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// No page is attached yet; deliver the result once one is.
		pendingAction = new Runnable() {
			@Override
			public void run() {
				PageFragment page = getCurrentPage();
				if (page != null)
					page.onActivityResult(requestCode, resultCode, data);
			}
		};
	}




	public interface DiaryHost {

		void onReset();

		void showCalendar();

	}

}
