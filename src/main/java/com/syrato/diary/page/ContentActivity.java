package com.syrato.diary.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.cache.io.BitmapLoader;

import com.syrato.diary.R;
import com.syrato.diary.content.ContentFileProvider;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.page.image.ImageExportResult;
import com.syrato.diary.page.image.ImageExportViewModel;
import com.syrato.widget.BitmapSource;
import com.syrato.widget.LoadableImageView;

/**
 * Editor of one content item. Text (type 1) is edited in TextContentFragment; an image (type 2)
 * is shown and can be turned by quarter turns, each turn written to an image file of its own.
 * Save returns RESULT_OK with the page, the item and the "data" extra: the stored text, or the
 * name of the image file to keep. Up and Back return RESULT_CANCELED.
 */
public class ContentActivity extends AppCompatActivity {

    /**
     * Tag under which onCreate adds the text editor and save finds it again.
     */
    private static final String FT_EDITOR_TAG = "content_editor";

    private DiaryPage page;
    private ContentItem content;
    private ImageExportViewModel imageExport;
    private LoadableImageView imageView;

    public static Intent createIntent(Context context, DiaryPage page, ContentItem content) {
        Intent intent = new Intent(context, ContentActivity.class);
        page.writeToIntent(intent);
        content.writeToIntent(intent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new DiaryPage(getIntent());
        content = new ContentItem(getIntent());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (content.getType() == 2) {
            setContentView(R.layout.content_image_activity);
            imageView = findViewById(R.id.content_image);

            // The view model outlives recreation, so a turn that is still running is not lost.
            imageExport = new ViewModelProvider(this).get(ImageExportViewModel.class);
            // Set on every creation, recreation included, so the kept view model always writes
            // next to the item's own image file.
            imageExport.setExportFile(ContentFileProvider.getOwnImageFile(this, content.getData()));
            imageExport.getResult().observe(this, new Observer<ImageExportResult>() {
                @Override
                public void onChanged(ImageExportResult result) {
                    // LiveData hands its last value to each new observer, so a kept error would
                    // show again after recreation. It is cleared once shown.
                    if (result != null && result.error != null) {
                        Toast.makeText(ContentActivity.this, R.string.content_rotate_error, Toast.LENGTH_LONG).show();
                        imageExport.clearResult();
                    } else if (result != null && result.file != null) {
                        // A result with a file is a finished turn, so the image is loaded again
                        // from the export file.
                        showImage();
                    }
                }
            });
            // Shows the current export file at once, which after recreation may already be a
            // turned image.
            showImage();
        } else if (savedInstanceState == null) {
            TextContentFragment editor = new TextContentFragment();
            editor.setArguments(TextContentFragment.createArguments(content));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor, FT_EDITOR_TAG).commit();
        }
    }

    /**
     * A turned image is written over the file of the previous turn, so the cached bitmap of that
     * name is dropped before it is loaded again.
     */
    private void showImage() {
        String name = imageExport.getExportFile().getName();
        BitmapLoader cache = ImageManager.getInstance(this).getCache();
        BitmapSource shown = imageView.getAdapter();
        // The cache entry is dropped only when the shown source has this same name. Its requested
        // size is needed because the entry is kept per size.
        if (shown != null && shown.getKey().equals(name)) {
            cache.removeFromCache(name, shown.getRequestedWidth(), shown.getRequestedHeight());
        }
        imageView.setAdapter(new BitmapSource(cache, name));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_activity, menu);
        // imageExport is set only for images, so text items never show the rotate action.
        menu.findItem(R.id.content_rotate).setVisible(imageExport != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.content_rotate) {
            rotate();
            return true;
        } else if (id == R.id.content_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A quarter turn clockwise from the last image written. While a turn is running, the next
     * one waits for it: a result that has neither a file nor an error is still running.
     */
    private void rotate() {
        ImageExportResult running = imageExport.getResult().getValue();
        // A second turn started now would read the image that the running one is still writing.
        if (running != null && running.isPending()) {
            return;
        }
        imageExport.export(90, true);
    }

    private void save() {
        String data;
        // imageExport is non-null only for an image item. Otherwise the editor added in onCreate,
        // or restored under FT_EDITOR_TAG, holds the text.
        if (imageExport != null) {
            data = imageExport.getExportFile().getName();
        } else {
            ContentFragment editor = (ContentFragment) getSupportFragmentManager().findFragmentByTag(FT_EDITOR_TAG);
            data = editor.getStyledText();
        }

        Intent result = new Intent();
        // Page and item go back with the data so that the caller knows which item the data belongs
        // to.
        page.writeToIntent(result);
        content.writeToIntent(result);
        result.putExtra("data", data);
        setResult(RESULT_OK, result);
        finish();
    }
}
