/*
 * Lets the user pick a background for a diary page and returns the choice to the caller as an
 * activity result. A tap in the grid fragment posts the chosen id through the message queue, and
 * onMessage then opens the target dialog. The chosen target, the id and the page are written into
 * the result intent before the activity finishes; cancelling the dialog ends with RESULT_CANCELED.
 * The add-picture action starts the system picker, and its result goes to BackgroundManager to be
 * stored. The chosen id and the page survive recreation through the saved instance state.
 */
package com.syrato.diary.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import app.cache.check.Preconditions;

import com.syrato.app.BaseActivity;
import com.syrato.diary.R;
import com.syrato.diary.content.DiaryPage;

public class BackgroundActivity extends BaseActivity implements BackgroundFragment.FragmentListener,
        BackgroundDialog.DialogListener {

    private DiaryPage page;
    /**
     * Null until a background is picked; onSaveInstanceState saves it only when it is set.
     */
    private Long backgroundId;


    /**
     * Decodes the target that onTargetSelected stored as an ordinal; a missing key makes getInt
     * return 0, which is CURRENT_PAGE.
     */
    public static BackgroundTarget getBackgroundTarget(Intent data) {
        BackgroundTarget[] targets = BackgroundTarget.values();
        Bundle extras = data.getExtras();
        Preconditions.requireNonNull(extras);
        int index = extras.getInt("com.syrato.diary.backgroundactivity.background_target");
        return targets[index];
    }

    public static long getBackgroundId(Intent data) {
        Bundle extras = data.getExtras();
        Preconditions.requireNonNull(extras);
        return extras.getLong("com.syrato.diary.backgroundactivity.background_id");
    }

    /**
     * The page is written into the intent so that onCreate can rebuild it with new
     * DiaryPage(getIntent()).
     */
    public static Intent createIntent(Context context, DiaryPage page) {
        Intent intent = new Intent(context.getApplicationContext(), BackgroundActivity.class);
        page.writeToIntent(intent);
        return intent;
    }

    private void handleImageResult(int resultCode, Intent data) {
        // Ignores cancelled picks and results that carry no content URI.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            BackgroundManager.getInstance(this).addImage(this, data.getData());
        }
    }

    private void showTargetDialog(Bundle data) {
        // -1 is the fallback when the key is absent, and requireTrue rejects that value, so the
        // bundle must come from onBackgroundSelected.
        backgroundId = data.getLong("com.syrato.diary.backgroundactivity.background_id", -1);
        Preconditions.requireTrue(backgroundId != -1);

        DialogFragment dialog = getFragmentFactory().createFragment(BackgroundDialog.class);
        dialog.show(getSupportFragmentManager(), "background_dialog");
    }

    @Override
    public void onCancelled() {
        BackgroundActivity.this.setResult(RESULT_CANCELED);
        BackgroundActivity.this.finish();
    }

    @Override
    public void onAddPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onBackgroundSelected(long id) {
        Bundle data = new Bundle();
        data.putLong("com.syrato.diary.backgroundactivity.background_id", id);
        // Message what 1 is handled in onMessage, which opens the target dialog for this id.
        postWhatAndData(1, data);
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == 1) {
            Bundle data = msg.getData();
            Preconditions.requireNonNull(data);
            showTargetDialog(data);
        } else {
            super.onMessage(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onAddPicture uses for the image picker.
        if (requestCode == 0) {
            handleImageResult(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            Preconditions.throwLogged(ex, "201708241310: 2");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment factory is set before super.onCreate, so fragments restored by
        // super are already covered.
        getSupportFragmentManager().setFragmentFactory(new BackgroundFragmentFactory());

        super.onCreate(savedInstanceState);

        // After recreation the page is read back from the bundle filled by writeToBundle;
        // otherwise it comes from the launching intent.
        if (savedInstanceState != null) {
            backgroundId = savedInstanceState.getLong("com.syrato.diary.backgroundactivity.background_id");
            page = new DiaryPage(savedInstanceState);
        } else {
            page = new DiaryPage(getIntent());
        }
        setContentView(R.layout.background_activity);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        BackgroundManager manager = BackgroundManager.getInstance(this);
        // Drops the cached background bitmaps held by the shared manager.
        manager.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (backgroundId != null)
            outState.putLong("com.syrato.diary.backgroundactivity.background_id", backgroundId);
        // Written even when no background was picked, because onCreate always rebuilds the page
        // from a restored bundle.
        page.writeToBundle(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTargetSelected(final BackgroundTarget target) {
        // The result is built on a later main-thread pass, after the dialog's click callback has
        // returned. It carries the id, the target ordinal and the page.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("com.syrato.diary.backgroundactivity.background_id", backgroundId);
                data.putExtra("com.syrato.diary.backgroundactivity.background_target", target.ordinal());
                page.writeToIntent(data);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private class BackgroundFragmentFactory extends DialogFragmentFactory {

    }
}
