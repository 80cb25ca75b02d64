/*
 * Base activity that sends menu actions, deferred UI work and permission requests through a
 * handler owned by a retained PauseStateFragment, so that messages posted while the activity is
 * paused wait until onPostResume. onCreate installs a DialogFragmentFactory before super.onCreate
 * and, on a fresh start, adds the pause-state fragment. The post methods send messages that come
 * back through onMessage. Permission requests go through a shared PermissionRequester, which
 * either posts WHAT_REQUEST_PERMISSIONS to show PermissionRationaleDialog or asks the system
 * directly. An optional ActivityDelegate sees post-create, configuration, options-item and key
 * events before the default handling.
 */
package com.syrato.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.R;
import app.cache.check.PlayStore;
import app.cache.check.Preconditions;

import com.syrato.about.AboutActivity;
import com.syrato.about.AboutFragment;
import com.syrato.dialogs.PermissionRationaleDialog;
import com.syrato.widget.ActivityDelegate;
import com.syrato.widget.MenuEntry;

public abstract class BaseActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, PauseStateFragment.MessageListener,
        PermissionRationaleDialog.PermissionRequestCallback {

    /**
     * Shared by all instances; PermissionRequester keeps no fields, so sharing it carries no state
     * between activities.
     */
    private static PermissionRequester permissionRequester = new PermissionRequester();

    private ActivityDelegate delegate;
    /**
     * Arguments for the pending rationale dialog. They are set in onMessage, kept across
     * recreation through onSaveInstanceState and onCreate, and read by DialogFragmentFactory when
     * it builds the dialog.
     */
    private Bundle rationaleDialogArgs;

    /**
     * Inner, so that instantiate can read the enclosing activity's rationaleDialogArgs at the
     * moment the fragment is built. Abstract, so onCreate creates it as an anonymous subclass.
     */
    public abstract class DialogFragmentFactory extends FragmentFactory {
        protected DialogFragmentFactory() {
        }

        @Override
        public Fragment instantiate(ClassLoader classLoader, String className) {
            // Every PermissionRationaleDialog gets the current rationaleDialogArgs, whether
            // createFragment builds it or the fragment manager recreates it. All other classes
            // fall back to the default reflective creation.
            if (className.equals(PermissionRationaleDialog.class.getName())) {
                Fragment fragment = new PermissionRationaleDialog();
                fragment.setArguments(rationaleDialogArgs);
                return fragment;

            }
            return super.instantiate(classLoader, className);
        }

        /**
         * Goes through instantiate so that the rationale dialog receives its arguments. The cast
         * is unchecked because instantiate returns a plain Fragment of the class named by
         * fragmentClass.
         */
        public final <T extends Fragment> T createFragment(Class<T> fragmentClass) {
            //noinspection unchecked
            return (T) instantiate(BaseActivity.this.getClassLoader(), fragmentClass.getName());
        }
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Turns a NullPointerException from the superclass into a RuntimeException whose message
        // names the concrete activity class.
        try {
            return super.getMenuInflater();
        } catch (NullPointerException e) {
            throw new RuntimeException("MA201410162038: class=" + getClass().getName());
        }
    }

    /**
     * Negative what codes handled by onMessage; any other code without a callback reaches
     * Preconditions.unreachable() there.
     */
    private static final int WHAT_REQUEST_PERMISSIONS = -1;
    private static final int WHAT_ABOUT = -2;
    private static final int WHAT_HELP = -3;

    /**
     * Returns true for the five menu ids below; any other id reaches Preconditions.unreachable()
     * and then returns false. About is posted through the pause-aware handler, while help, rating
     * and sharing open at once.
     */
    public boolean handleMenuItem(int id) {
        if (id == R.id.menu_settings) {
            startSettingsActivity();
            return true;
        } else if (id == R.id.menu_about) {
            postAboutMessage();
            return true;
        } else if (id == R.id.menu_help) {
            openHelp();
            return true;
        } else if (id == R.id.menu_rate) {
            openStorePage();
            return true;
        } else if (id == R.id.menu_share) {
            shareApp();
            return true;
        }
        Preconditions.unreachable();
        return false;
    }

    public void onMenuChanged(MenuEntry menuEntry) {
        // Do nothing
    }

    /**
     * Stores the delegate that the lifecycle and input overrides below forward to, and enables the
     * action bar's up button. The support action bar must already exist, or requireNonNull fails.
     */
    protected void initDelegate(ActivityDelegate delegate) {
        this.delegate = delegate;

        ActionBar supportActionBar = getSupportActionBar();
        Preconditions.requireNonNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
    }

    /**
     * The base version throws, so selecting menu_settings fails unless a subclass overrides this.
     */
    protected void startSettingsActivity() {
        throw new UnsupportedOperationException("Override startSettingsActivity() and onActivityResult() to support settings.");
    }

    /**
     * Receives every message dispatched by the pause-state handler. A message carrying a Runnable,
     * such as one from Handler.post, is simply run; otherwise the what code picks the action.
     */
    @Override
    public void onMessage(Message msg) {
        Runnable runnable = msg.getCallback();
        if (runnable != null) {
            runnable.run();
            return;
        }
        switch (msg.what) {
            case WHAT_REQUEST_PERMISSIONS:
                // Stored before the dialog is created because the factory reads this field in
                // instantiate.
                rationaleDialogArgs = msg.getData();
                getFragmentFactory().createFragment(PermissionRationaleDialog.class)
                        .show(getSupportFragmentManager(), FT_REQUEST_PERMISSIONS_TAG);

                break;
            case WHAT_ABOUT:
                openAbout();
                break;
            case WHAT_HELP:
                openHelp();
                break;
            default:
                Preconditions.unreachable();
        }
    }

    /**
     * Each of the four post methods obtains a Message bound to the safe handler and sends it.
     * Delivery to onMessage waits while the activity is paused.
     */
    public void postWhat(int what) {
        Handler handler = getSafeHandler();
        handler.sendMessage(Message.obtain(handler, what));
    }

    public void postWhatAndArgs(int what, int arg1, int arg2) {
        Handler handler = getSafeHandler();
        handler.sendMessage(Message.obtain(handler, what, arg1, arg2));
    }

    public void postWhatArgsAndData(int what, int arg1, int arg2, Bundle data) {
        Handler handler = getSafeHandler();
        Message msg = Message.obtain(handler, what, arg1, arg2);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void postWhatAndData(int what, Bundle data) {
        Handler handler = getSafeHandler();
        Message msg = Message.obtain(handler, what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * The cast holds once onCreate has installed a DialogFragmentFactory; called earlier, it
     * throws ClassCastException.
     */
    protected final DialogFragmentFactory getFragmentFactory() {
        return (DialogFragmentFactory) getSupportFragmentManager().getFragmentFactory();
    }

    /**
     * Fails while the pause-state fragment is not yet in the fragment manager. On a fresh start,
     * onCreate adds it with commit(), which runs asynchronously, so the fragment cannot be found
     * during that same onCreate.
     */
    public Handler getSafeHandler() {
        PauseStateFragment pauseState = findPauseStateFragment();
        if (pauseState == null) {
            Preconditions.requireTrueWithInfo(false, "getSafeHandler() cannot be called from onCreate()");
            throw new IllegalStateException();
        }
        return pauseState.getMessageHandler();
    }

    protected void openAbout() {
        // The concrete activity must implement AboutFragment.AboutInfoProvider, or this cast
        // throws ClassCastException.
        startActivity(AboutActivity.createIntent(this, ((AboutFragment.AboutInfoProvider) this).getAboutInfo()));
    }

    private static final String STATE_PERMISSION_RATIONALE_DIALOG_ARGS = "permission_rationale_dialog_args";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rationaleDialogArgs != null) {
            outState.putBundle(STATE_PERMISSION_RATIONALE_DIALOG_ARGS, rationaleDialogArgs);
        }
    }

    private static final String FT_PAUSE_STATE_TAG = "com.syrato.syrato_activity.pause_state_fragment";
    private static final String FT_REQUEST_PERMISSIONS_TAG = "com.syrato.syrato_activity.permission_rationale_dialog";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Read before super.onCreate, because that call can recreate a saved
        // PermissionRationaleDialog through the factory, which reads this field.
        if (savedInstanceState != null) {
            rationaleDialogArgs = savedInstanceState.getBundle(STATE_PERMISSION_RATIONALE_DIALOG_ARGS);
        }
        FragmentManager fm = getSupportFragmentManager();
        // The factory has to be set before super.onCreate restores fragments. The instanceof check
        // keeps a factory that is already a DialogFragmentFactory.
        if (!(fm.getFragmentFactory() instanceof DialogFragmentFactory)) {
            fm.setFragmentFactory(new DialogFragmentFactory() {
            });
        }
        super.onCreate(savedInstanceState);
        // The application class has to extend BaseApplication, or this cast throws.
        BaseApplication application = (BaseApplication) getApplication();
        Preconditions.requireTrue(application != null);

        // Only on a fresh start: after recreation the retained pause-state fragment is already
        // registered under FT_PAUSE_STATE_TAG, so adding another would give two.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            PauseStateFragment pauseState = getFragmentFactory().createFragment(PauseStateFragment.class);
            ft.add(pauseState, FT_PAUSE_STATE_TAG);
            ft.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (delegate != null) {
            delegate.onPostCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delegate handles the item first; the default handling runs only when there is no
        // delegate or it returns false.
        return (delegate != null && delegate.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same order as for menu items: the delegate first, then the default key handling.
        return (delegate != null && delegate.onKeyDown(keyCode)) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Messages are held from before super.onPause, so nothing posted from now on runs against
        // a pausing activity.
        PauseStateFragment pauseState = findPauseStateFragment();
        Preconditions.requireNonNull(pauseState);
        pauseState.pauseMessages();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        // Queued messages are released only after super.onPostResume, once the activity and its
        // fragments are resumed, so actions such as showing the rationale dialog run at that
        // point.
        super.onPostResume();
        PauseStateFragment pauseState = findPauseStateFragment();
        Preconditions.requireNonNull(pauseState);
        pauseState.resumeMessages();
    }

    private PauseStateFragment findPauseStateFragment() {
        return (PauseStateFragment) getSupportFragmentManager().findFragmentByTag(FT_PAUSE_STATE_TAG);
    }

    /**
     * When every permission is already granted, onRequestPermissionsResult is called synchronously
     * with all results granted. When a rationale is needed, WHAT_REQUEST_PERMISSIONS is posted to
     * this activity.
     */
    protected void requestPermissionsWithRationale(String[] permissions, String message, int requestCode) {
        permissionRequester.requestPermissions(this, permissions, WHAT_REQUEST_PERMISSIONS, message, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reached both from the system and synchronously from PermissionRequester. This base
        // version calls Preconditions.unreachable(), so an activity that requests permissions
        // overrides it.
        Preconditions.unreachable();
    }

    private void openStorePage() {
        PlayStore.openUri(this, PlayStore.marketDetailsUri(getPackageName()));
    }

    private void openHelp() {
        PlayStore.openUri(this, PlayStore.marketSearchUri(getString(R.string.help_search_query)));
    }

    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, AboutFragment.getShareSubject(this));
        sendIntent.putExtra(Intent.EXTRA_TEXT, PlayStore.webDetailsUri(getPackageName()).toString());
        // When no activity can handle the chooser, the exception is ignored and nothing happens.
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void postAboutMessage() {
        postWhat(WHAT_ABOUT);
    }

}
