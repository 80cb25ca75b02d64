/*
 * Builds a share intent for a list of diary content items and hands it to the host activity, which
 * must implement ShareListener. The items arrive as fragment arguments packed by itemsToBundle and
 * are unpacked in onCreate. The fragment is retained and also writes the items to saved state
 * under the same keys. Each onStart counts the type 1 items and calls startShare. startShare joins
 * all text into EXTRA_TEXT with a footer. When any item is not type 1, it switches to
 * ACTION_SEND_MULTIPLE and attaches FileProvider uris for the type 2 files.
 */
package com.syrato.diary.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.cache.check.Preconditions;
import app.cache.check.PlayStore;

import com.syrato.diary.R;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareContentController extends Fragment {
    public interface ShareListener {
        void onShareIntent(Intent shareIntent);
    }

    /**
     * The item_count and content_item_N keys must match the ones read in onCreate and written in onSaveInstanceState.
     */
    public static Bundle itemsToBundle(List<ContentItem> items) {
        Bundle result = new Bundle();

        // Keys run from content_item_0 to content_item_(count-1); for example, three items give
        // content_item_0, content_item_1 and content_item_2, with item_count set to 3.
        int ix = 0;
        for (ContentItem item : items) {
            String key = "content_item_" + ix++;
            Bundle itemBundle = new Bundle();
            item.writeToBundle(itemBundle);
            result.putBundle(key, itemBundle);
        }
        result.putInt("item_count", items.size());
        return result;
    }

    private List<ContentItem> items;
    /**
     * Number of type 1 items, counted in onStart; startShare compares it with the list size to
     * choose between a single and a multiple send.
     */
    private int textItemCount;
    private ShareContentController.ShareListener listener;
    private Context appContext;

    @SuppressLint("NewApi")
    private String getLineSeparator() {
        // System.lineSeparator is available from API 19; older releases fall back to a plain
        // newline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return System.lineSeparator();
        } else {
            return "\n";
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addClipData(Intent shareIntent) {
        // The first type 2 item's ClipData becomes the result, and each later one contributes its
        // single item, so one ClipData carries every uri. If there is no type 2 item, the intent
        // gets a null ClipData.
        ContentResolver resolver = appContext.getContentResolver();
        String label = appContext.getString(R.string.share_images_clip_label);
        ClipData result = null;
        for (ContentItem item : items) {
            if (item.getType() == 2) {
                File file = ContentFileProvider.getOwnImageFile(appContext, item.getData());
                Uri uri = FileProvider.getUriForFile(appContext,
                        "com.syrato.diary.content.ContentFileProvider", file);
                ClipData cd = ClipData.newUri(resolver, label, uri);
                if (result == null) {
                    result = cd;
                } else {
                    result.addItem(cd.getItemAt(0));
                }
            }
        }
        shareIntent.setClipData(result);
    }

    private void startShare() {
        boolean sendMultiple = items.size() > textItemCount;
        String action = sendMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
        Intent shareIntent = new Intent(action);

        String appName = appContext.getString(R.string.app_name_diary);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        shareIntent.setType(sendMultiple ? "*/*" : "text/plain");
        StringBuilder textData = new StringBuilder();
        String lb = getLineSeparator();
        for (ContentItem item : items) {
            if (item.getType() == 1) {
                // Each text is followed by two separators, leaving a blank line between items and
                // before the footer.
                textData.append(item.getData()).append(lb).append(lb);
            }
        }
        // The footer is a "---" line, the shared_from string filled with the app name, and the
        // store web link for this package.
        String text = textData.append("---").append(lb)
                .append(appContext.getString(R.string.shared_from, appName))
                .append(lb)
                .append(PlayStore.webDetailsUri(appContext.getPackageName()))
                .toString();

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (sendMultiple) {
            // ClipData is set on the intent only from API 16; older releases rely on EXTRA_STREAM
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                addClipData(shareIntent);
            }
            ArrayList<Uri> images = new ArrayList<Uri>();
            for (ContentItem item : items) {
                if (item.getType() == 2) {
                    File file = ContentFileProvider.getOwnImageFile(appContext, item.getData());
                    images.add(FileProvider.getUriForFile(appContext,
                            "com.syrato.diary.content.ContentFileProvider", file));
                }
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
            // The read-grant flag lets the receiving app open the content uris listed in
            // EXTRA_STREAM and ClipData.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The listener is null between onDetach and the next onAttach; an intent built in that gap
        // is dropped.
        if (this.listener != null) {
            this.listener.onShareIntent(shareIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key scheme as itemsToBundle, so onCreate reads the saved state exactly as
        // it reads the arguments.
        int ix = 0;
        for (ContentItem item : items) {
            String key = "content_item_" + ix++;
            Bundle itemBundle = new Bundle();
            item.writeToBundle(itemBundle);
            outState.putBundle(key, itemBundle);
        }
        outState.putInt("item_count", items.size());
        super.onSaveInstanceState(outState);
    }

    @Override
    public synchronized void onStart() {
        super.onStart();

        // textItemCount is reset before counting, so a second onStart counts the same items anew.
        textItemCount = 0;
        for (int ix = 0; ix < items.size(); ix += 1) {
            if (items.get(ix).getType() == 1) {
                textItemCount += 1;
            }
        }

        startShare();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        listener = (ShareContentController.ShareListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its items across configuration changes without calling
        // onCreate again. Saved state covers re-creation after the process has ended.
        setRetainInstance(true);

        // On first creation the arguments are required; on re-creation the saved state is read
        // instead.
        Bundle extras = savedInstanceState == null ? Preconditions.requireNonNull(getArguments()) : savedInstanceState;
        int count = extras.getInt("item_count");
        items = new ArrayList<ContentItem>(count);
        for (int ix = 0; ix < count; ix += 1) {
            String key = "content_item_" + ix;
            items.add(new ContentItem(extras.getBundle(key)));
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
