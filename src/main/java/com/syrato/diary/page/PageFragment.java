/*
 * Shows one diary page: a date header, a background image and the list of content items loaded
 * through PageAdapter. Adding, editing, sharing and changing the background go to the hosting
 * activity through PageHost; deletion starts one ContentItemTask per item. The picker and the
 * editor are started from the parent fragment with request codes 1 and 6, and their results return
 * through onActivityResult. The page itself lives in the arguments Bundle, read in onCreate;
 * applyPageUpdate merges a saved copy back, starts the loader once the page has an id, and
 * rewrites the arguments. host and database are set in onAttach and released in onDetach, and
 * isInUse reports that window.
 */
package com.syrato.diary.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.cache.check.DateBuilder;
import app.cache.check.Objects2;
import app.cache.check.Preconditions;
import app.cache.schema.ManagedDatabaseHelper;

import com.syrato.diary.DiaryActivity;
import com.syrato.diary.DiaryFragment;
import com.syrato.diary.R;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.core.ContentItemTask;
import com.syrato.diary.schema.DiaryDatabase;
import com.syrato.diary.widget.BackgroundImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class PageFragment extends Fragment implements ManagedDatabaseHelper.ConnectionUser {
    /**
     * Static because onContextItemSelected is delivered to every fragment. Only the fragment that
     * last built the context menu handles the click, and the weak reference does not keep a
     * destroyed fragment alive.
     */
    private static WeakReference<PageFragment> contextMenuOwner;

    private ListView contentList;
    private DiaryDatabase database;
    private DiaryPage page;
    private PageHost host;

    /**
     * Started from the parent fragment so the result reaches the parent; without a parent nothing
     * happens. host.prepareActivityResult runs first, and request code 1 is the one
     * onActivityResult routes to handleImageResult.
     */
    private void launchImagePicker() {
        final Fragment f = getParentFragment();
        if (f == null) {
            return;
        }

        host.prepareActivityResult();

        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // When no installed app handles an image GET_CONTENT, the user gets a toast instead of
            // a crash.
            f.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.image_add_error_no_provider, Toast.LENGTH_LONG).show();
        }
    }

    @NonNull
    public static Bundle createArguments(DiaryPage page) {
        final Bundle args = new Bundle();
        page.writeToBundle(args);
        return args;
    }

    private PageAdapter getContentAdapter() {
        return (PageAdapter) contentList.getAdapter();
    }

    private void setupMultiChoice() {
        // Long-pressing a row starts an action mode with checkable rows; the action menu uses the
        // same menu resource and ids as the context menu.
        contentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        contentList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                final MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.page_content_list, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                final int itemId = menuItem.getItemId();
                if (itemId == R.id.action_share) {
                    shareCheckedItems();
                    return true;
                } else if (itemId == R.id.action_remove) {
                    deleteCheckedItems();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {}
        });
    }

    private void addImage(@NonNull Uri data) {
        // Builds a new image item with no id and no data, attached to this page; the host fills in
        // the data from the Uri.
        final ContentItem content = new ContentItem(null, page.id, 2, null, null);
        host.addFileContent(page, content, null, data);
    }

    private void addTextFile(Uri data) {
        final ContentItem content = new ContentItem(null, page.id, 1, null, null);
        host.addFromData(page, content, null, data);
    }

    /**
     * A result is ignored unless it is OK and carries an Intent. The Intent carries both the page
     * and the edited item. Its "data" extra is the text for type 1 and an image file name for type
     * 2, and any other type is logged and thrown.
     */
    private void handleContentResult(int resultCode, Intent data) {
        DiaryPage resultPage;
        ContentItem content;
        if (resultCode == Activity.RESULT_OK && data != null) {
            resultPage = new DiaryPage(data);
            content = new ContentItem(data);
            switch (content.getType()) {
                case 1: // text
                    host.addFromData(resultPage, content, Preconditions.requireNonNull(data.getStringExtra("data")), null);
                    break;

                case 2: { // image
                    final Context context = Preconditions.requireNonNull(getContext());
                    // For images the extra names a file in the app's own storage, so the host gets
                    // a File and a null Uri.
                    final File src = ContentFileProvider.getOwnImageFile(
                            context, Preconditions.requireNonNull(data.getStringExtra("data")));
                    host.addFileContent(resultPage, content, src, null);
                    break;
                }

                default: throw Preconditions.throwLogged(new IllegalArgumentException(), content.getType());
            }
        }
    }

    private void handleImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A picker result without a Uri is ignored.
            final Uri src = data.getData();
            if (src != null) {
                addImage(src);
            }
        }
    }

    private void deleteCheckedItems() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        ContentItem item;
        try {
            // The array can also hold positions with value false for rows that were unchecked,
            // hence the valueAt test. For example, rows 0 and 3 checked start two
            // ContentItemTasks.
            final SparseBooleanArray p = contentList.getCheckedItemPositions();
            final int count = p.size();
            for (int i = 0; i < count; i++) {
                if (p.valueAt(i)) {
                    final int pos = p.keyAt(i);
                    item = getContentAdapter().getContentAt(pos);
                    if (item != null) {
                        new ContentItemTask(context, item).execute();
                    }
                }
            }
        } catch (NullPointerException ex) {
            // A null anywhere in the loop is logged with the list, its checked positions, the
            // adapter and the host instead of crashing; tasks already started keep running.
            final ListView cl = contentList;
            final SparseBooleanArray p = cl != null ? cl.getCheckedItemPositions() : null;
            Preconditions.logException(ex, "201711301907: cl=", contentList, " p=", p, " a=", getContentAdapter(), " m_delegate=", host);
        }
    }

    private void deleteItem(AdapterView.AdapterContextMenuInfo info) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // info.position is the row that was long-pressed for the context menu.
        final ContentItem item = getContentAdapter().getContentAt(info.position);
        if (item != null) {
            new ContentItemTask(context, item).execute();
        }
    }

    private void shareCheckedItems() {
        final SparseBooleanArray p = contentList.getCheckedItemPositions();
        // Items are collected in the order of the checked positions; when nothing resolves, the
        // host is not called.
        final List<ContentItem> items = new LinkedList<>();
        final PageAdapter adapter = getContentAdapter();
        for (int i = 0; i < p.size(); i++) {
            if (p.valueAt(i)) {
                final int pos = p.keyAt(i);
                final ContentItem item = adapter.getContentAt(pos);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        if (!items.isEmpty()) {
            host.share(items);
        }
    }

    private void shareItem(AdapterView.AdapterContextMenuInfo info) {
        final List<ContentItem> items = new LinkedList<>();
        final ContentItem content = getContentAdapter().getContentAt(info.position);
        if (content != null) {
            items.add(content);
            host.share(items);
        }
    }

    private void showAddContent() {
        final DiaryActivity activity = (DiaryActivity) getActivity();
        if (activity != null) {
            activity.showAddItemDialog();
        }
    }

    /**
     * The editor's result returns to the parent fragment under request code 6. A RuntimeException
     * while starting it is logged with the item's data and rethrown.
     */
    private void openContentEditor(ContentItem content) {
        final Fragment f = getParentFragment();
        if (f == null) {
            return;
        }

        host.prepareActivityResult();

        final Intent intent = ContentActivity.createIntent(getActivity(), page, content);
        try {
            f.startActivityForResult(intent, 6);
        } catch (RuntimeException ex) {
            throw Preconditions.throwLogged(ex, "201708241537 data=", content.getData());
        }
    }

    /**
     * Uses the page's own background id, or the BackgroundManager default when the page has none.
     * Unless force is set, it returns early when the view already shows that id. For example, with
     * no page background, a default of 5 and a view already on 5, nothing is redrawn.
     */
    private void updateBackground(View view, boolean force) {
        final BackgroundImageView backgroundView = view.findViewById(R.id.background);

        final long bgId;
        if (page.getBackgroundId() == null) {
            bgId = BackgroundManager.getInstance(getActivity()).getDefaultId();
            if (!force && backgroundView.getBackgroundId() == bgId) {
                // Already set
                return;
            }
        } else if (!force && backgroundView.getBackgroundId() == page.getBackgroundId()) {
            // Already set
            return;
        } else {
            bgId = page.getBackgroundId();
        }

        backgroundView.setBackgroundId(bgId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_add_content) {
            showAddContent();
            return true;
        } else if (id == R.id.action_background) {
            host.changeBackground(page);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The parent must be a DiaryFragment, which is told while this page is resumed; onResume
        // and onPause report attach and detach in pairs.
        final Fragment parentFragment = Preconditions.requireNonNullAs(getParentFragment());
        ((DiaryFragment) parentFragment).onPageDetached(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Fragment parentFragment = Preconditions.requireNonNullAs(getParentFragment());
        ((DiaryFragment) parentFragment).onPageAttached(this);
    }

    /**
     * A MIME type of text/plain or a last path segment ending in ".txt" adds a text item; anything
     * else is treated as an image. A null along the way, such as a Uri with no path segment, is
     * logged and shown as a toast.
     */
    public void addContentFromUri(Uri du) {
        if (getContext() == null) {
            return;
        }

        try {
            final String contentType = getContext().getContentResolver().getType(du);
            if ((contentType != null && contentType.equals("text/plain")) || du.getLastPathSegment().endsWith(".txt")) {
                addTextFile(du);
            } else {
                addImage(du);
            }
        } catch (NullPointerException ex) {
            Preconditions.logException(ex, "201710071307 du=", du, " du.lps=", du.getLastPathSegment(), " c=", getContext());
            Toast.makeText(getContext(), R.string.image_add_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView date = view.findViewById(R.id.page_date);
        // The date header uses the locale's long date format, built from the page's year, month
        // and day.
        final DateFormat f = android.text.format.DateFormat.getLongDateFormat(getActivity());
        final DateBuilder dateBuilder = new DateBuilder(page.getDate().getYear(), page.getDate().getMonth(), page.getDate().getDay());
        date.setText(f.format(dateBuilder.build().getTime()));

        contentList = view.findViewById(R.id.page_content_list);
        // The adapter may get a null page id. The loader starts here only for a saved page; a new
        // page starts it in applyPageUpdate under the same id Integer.MAX_VALUE.
        final PageAdapter adapter = new PageAdapter(Preconditions.requireNonNull(getContext()), page.id);
        contentList.setAdapter(adapter);

        contentList.setEmptyView(view.findViewById(R.id.page_content_empty));
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final ContentItem item = adapter.getContentAt(position);
                if (item != null) {
                    openContentEditor(item);
                }

            }
        });
        registerForContextMenu(contentList);
        contentList.setLongClickable(true);

        setupMultiChoice();

        if (page.id != null) {
            // The adapter itself receives the loader callbacks, so loaded cursors go straight into
            // the list.
            LoaderManager.getInstance(PageFragment.this).initLoader(Integer.MAX_VALUE, null, adapter);
        }

        // force is true because a freshly inflated view has to get its background set even if its
        // id already matches.
        updateBackground(view, true);
    }

    /**
     * Images go through the system picker; any other type opens the editor on an empty new item
     * for this page.
     */
    public void addContentOfType(int type) {
        if (type == 2) {
            launchImagePicker();
        } else {
            openContentEditor(new ContentItem(null, page.id, type, null, null));
        }
    }

    /**
     * The update must be for the same date. A changed background is redrawn when the view exists,
     * and the id is adopted only once, when this page had none. Adopting it points the adapter at
     * the id and starts the loader. Any change is written back into the arguments so a recreated
     * fragment starts from the updated page.
     */
    public void applyPageUpdate(DiaryPage srcPage) {
        Preconditions.requireTrue(srcPage.getDate().equals(page.getDate()));

        boolean didChange = false;
        if (!Objects2.equal(page.getBackgroundId(), srcPage.getBackgroundId())) {
            page.setBackgroundId(srcPage.getBackgroundId());
            final View view = getView();
            if (view != null) {
                updateBackground(view, false);
            }
            didChange = true;
        }
        if (page.id == null && srcPage.id != null) {
            // New page, assign id
            page.id = srcPage.id;

            final PageAdapter adapter = getContentAdapter();
            adapter.setPageId(Preconditions.requireNonNull(page.id));
            LoaderManager.getInstance(PageFragment.this).initLoader(Integer.MAX_VALUE, null, adapter);
            didChange = true;
        }
        if (didChange) {
            final Bundle args = requireArguments();
            // Cleared before writing so no keys from the old page survive.
            args.clear();
            page.writeToBundle(args);
        }
    }

    public final DiaryPage getPage() {
        return page;
    }

    public void savePage(Context context, long defaultBackgroundId) {
        // Saves a copy, so the id the task assigns and the default background the task sets go to
        // the copy, not to this fragment's page.
        final DiaryPage srcPage = new DiaryPage(page.id, page.getDate(), page.getBackgroundId());
        final PageSaveTask task = new PageSaveTask(context, srcPage, defaultBackgroundId);
        task.start();
    }

    @Override
    public boolean isInUse() {
        // True between onAttach and onDetach; reported to the database helper as this fragment's
        // use of the connection.
        return host != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 6 and 1 match openContentEditor and launchImagePicker; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 6: handleContentResult(resultCode, data); break; // content editor
            case 1: handleImageResult(resultCode, data); break; // image picker
            default: super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement PageHost, otherwise the cast throws. The database is opened
        // with this fragment as its connection user.
        host = (PageHost) context;
        database = DiaryDatabase.getInstance(context, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other fragments on screen get the same callback and return false, so the owning fragment
        // handles the click.
        if (contextMenuOwner.get() != this) {
            return false;
        }

        final int id = item.getItemId();
        if (id == R.id.action_share) {
            shareItem((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
            return true;
        } else if (id == R.id.action_remove) {
            deleteItem((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including after recreation, so the arguments are the only source
        // of the page.
        page = new DiaryPage(requireArguments());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Preconditions.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.page_content_list, menu);
        contextMenuOwner = new WeakReference<>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_fragment, container, false);
    }

    @Override
    public void onDetach() {
        // host is cleared before the database is closed, so isInUse already returns false.
        host = null;
        database.close();
        super.onDetach();
    }

    public interface PageHost {

        void addFileContent(DiaryPage page, @NonNull ContentItem content, @Nullable File dataFile, @Nullable Uri dataUri);

        void changeBackground(DiaryPage page);

        void addFromData(DiaryPage page, @NonNull ContentItem content, String text, @Nullable Uri dataUri);

        void prepareActivityResult();

        void share(List<ContentItem> content);
    }
}
