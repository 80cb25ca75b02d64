/*
 * Runs the diary's main screen, which swaps one content container between the welcome, password,
 * sign-in, sync-error and diary fragments, each found again by its tag. Most work is not done
 * directly: callbacks post numbered messages that onMessage dispatches, and results from other
 * activities come back through request codes in onActivityResult. Flags such as diaryEnabled,
 * expectingResult, exporting and accountCheckPending are shared across these paths and decide
 * whether the diary, the sync status bar and the banner are active. Work that needs a ready diary
 * fragment is queued in pendingMessages and replayed by onReset. Export and content saving run in
 * retained headless fragments, and a Drive sync controller reports status that is drawn into the
 * sync bar.
 */
package com.syrato.diary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.ads.AdSupportActivity;
import app.task.ObservableTask;
import androidx.core.content.res.ResourcesCompat;
import app.cache.check.CompactDate;
import app.cache.check.Preconditions;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.syrato.about.AboutFragment;
import com.syrato.about.EulaFragment;
import com.syrato.about.WelcomeFragment;
import com.syrato.app.BaseActivity;
import com.syrato.dialogs.MessageBox;
import com.syrato.dialogs.ProgressDialog;
import com.syrato.diary.background.BackgroundActivity;
import com.syrato.diary.background.BackgroundManager;
import com.syrato.diary.content.CalendarDataSource;
import com.syrato.diary.content.ContentItem;
import com.syrato.diary.content.DiaryPage;
import com.syrato.diary.core.ContentSaveController;
import com.syrato.diary.core.DataExportController;
import com.syrato.diary.core.ImageManager;
import com.syrato.diary.core.ShareContentController;
import com.syrato.diary.dialogs.AddItemDialog;
import com.syrato.diary.page.ContentItemTextView;
import com.syrato.diary.page.PageFragment;
import com.syrato.diary.password.PasswordStore;
import com.syrato.diary.settings.DiarySettingsActivity;
import com.syrato.diary.sync.SyncAction;
import com.syrato.diary.sync.SyncController;
import com.syrato.diary.sync.SyncErrorFragment;
import com.syrato.diary.sync.SyncResult;
import com.syrato.diary.widget.ByteTableProvider;
import com.syrato.libcalendar.CalendarActivity;
import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.playservices.SignInFragment;
import com.syrato.widget.ActivityDelegate;
import com.syrato.widget.AdMobView;
import com.syrato.widget.MenuEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiaryActivity extends AdSupportActivity implements ContentSaveController.PermissionRequester, AddItemDialog.OnItemTypeListener, PageFragment.PageHost, ShareContentController.ShareListener, DiaryFragment.DiaryHost, ChangePasswordFragment.PasswordChangeListener, VerifyPasswordFragment.PasswordVerifyListener, ProgressDialog.CancelListener, AboutFragment.AboutHost, MessageBox.ResultListener, EulaFragment.EulaListener, SignInFragment.SignInListener, SyncErrorFragment.Callback
{
    /**
     * Messages that need a ready diary fragment (open page 3, deliver media 6) are held here and
     * sent again, in order, when onReset runs; the list is cleared after each replay.
     */
    private final ArrayList<Message> pendingMessages = new ArrayList<>();

    /**
     * True from a fresh onCreate until a Drive permission request (request code 9) is answered.
     * While it is set, onResume checks the signed-in account, and an answered request then gets a
     * sync. It is not saved in instance state, so it is false after recreation.
     */
    private boolean accountCheckPending;
    /**
     * Whether the diary is usable. When false, menu items are swallowed, the sync bar stays hidden
     * and no banner is shown. Setting it true through setDiaryEnabled also creates the sync
     * controller.
     */
    private boolean diaryEnabled;
    /**
     * Set when the export progress dialog is first created and cleared by finishExport. It stops a
     * dismissed dialog from being reopened by late progress updates.
     */
    private boolean exporting;
    /**
     * Set before starting an activity whose result is awaited, so onUserLeaveHint skips the
     * password lock for that one departure. It is reset after every leave hint.
     */
    private boolean expectingResult;
    /**
     * Share items as a bundle. It is kept in instance state so the fragment factory can give a
     * recreated ShareContentController its arguments.
     */
    private Bundle shareArgs;
    /**
     * Created lazily on the first enable and never released. It is bound in onResume and unbound
     * in onPause.
     */
    private SyncController syncManager;
    /**
     * Arguments of the sync error screen, saved across recreation for the same reason as
     * shareArgs.
     */
    private Bundle syncErrorArgs;

    /**
     * Locks the diary while the password is changed: the diary is disabled and its fragment
     * replaced, and the banner and sync bar are hidden, since neither is shown outside the diary.
     */
    private void showChangePassword()
    {
        setDiaryEnabled(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment = getFragmentFactory().createFragment(ChangePasswordFragment.class);
        transaction.replace(R.id.content, fragment, "change_password_fragment");
        transaction.commit();

        setBannerVisibility(View.GONE);
        Preconditions.<View>requireNonNull(findViewById(R.id.sync_status_container)).setVisibility(View.GONE);
    }

    private void showSignInFailure()
    {
        Toast.makeText(this, R.string.sign_in_failure, Toast.LENGTH_LONG).show();
    }

    private void showVerifyPassword()
    {
        setDiaryEnabled(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment = getFragmentFactory().createFragment(VerifyPasswordFragment.class);
        transaction.replace(R.id.content, fragment, "verify_password_fragment");
        // commitAllowingStateLoss lets the lock screen be committed even if the activity state was
        // already saved, where commit would throw IllegalStateException.
        transaction.commitAllowingStateLoss();

        setBannerVisibility(View.GONE);
        Preconditions.<View>requireNonNull(findViewById(R.id.sync_status_container)).setVisibility(View.GONE);
    }

    /**
     * Builds a client with the same options as sign-in so the same account is signed out; the
     * result task is not observed.
     */
    private void signOut()
    {
        GoogleSignInClient client = createSignInClient();
        client.signOut();
    }

    /**
     * Opens the system document picker for a new zip file; the chosen Uri comes back as request 5
     * and is posted as message 7 to start the export.
     */
    private void startCreateDocument()
    {
        Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        exportIntent.setType("application/zip");
        exportIntent.putExtra(Intent.EXTRA_TITLE, "diary.zip");
        startActivityForResult(exportIntent, 5);
    }

    /**
     * Fills the sync bar's error text with statusRes and makes the sync button open the full error
     * screen. hintRes, questionRes, action and args only travel to that screen through
     * SyncErrorFragment.createArguments and message 11.
     */
    private void showSyncError(final SyncResult result, final int statusRes, final int hintRes, final int questionRes, final SyncAction action, final Bundle args, final String details)
    {
        TextView errorDetails = findViewById(R.id.sync_error_details);
        errorDetails.setText(statusRes);

        Button syncButton = findViewById(R.id.sync_button);
        syncButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Only errors marked REPORT_AND_RETRY are logged, and only when the user taps, so
                // a repeated status update does not log the same error again.
                if (action == SyncAction.REPORT_AND_RETRY)
                {
                    logSyncError(result, details);
                }

                Bundle syncErrorArgs = SyncErrorFragment.createArguments(statusRes, hintRes, questionRes, action, args);
                postWhatAndData(11, syncErrorArgs);
            }
        });
    }

    /**
     * Chooses what the sync bar shows. For installs that are not new, being offline or not being
     * signed in is reported first as synthetic results 4 and 5, which showSyncStatus turns into
     * the network-error and not-signed-in messages. Otherwise the controller's last status is
     * shown, and with no status the bar is hidden.
     */
    private void updateSyncStatus()
    {
        if (!SyncController.isNewInstall(this))
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected())
            {
                showSyncStatus(new SyncResult(4));
                return;
            }
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
            if (signInAccount == null)
            {
                showSyncStatus(new SyncResult(5));
                return;
            }
        }

        if (syncManager != null)
        {
            SyncResult result = syncManager.getStatus().getValue();
            if (result != null)
            {
                showSyncStatus(result);
                return;
            }
        }

        findViewById(R.id.sync_status_container).setVisibility(View.GONE);
    }

    private void showSyncStatus(@NonNull SyncResult result)
    {
        View container = findViewById(R.id.sync_status_container);

        // The bar belongs to the diary screen only, so any status that arrives while the lock,
        // welcome or sign-in screen is shown is hidden.
        if (!diaryEnabled)
        {
            container.setVisibility(View.GONE);
            return;
        }

        // A canceled sync is shown once as a toast; clearing the status keeps it from showing
        // again on the next updateSyncStatus.
        if (result.code == 3) // canceled
        {
            if (syncManager != null)
            {
                syncManager.clearStatus();
            }

            Toast.makeText(this, R.string.sync_status_canceled, Toast.LENGTH_LONG).show();
        }

        // Codes 1 and 3 have no bar; every other code shows the container with either the progress
        // row or the error row.
        if (result.code == 1 || result.code == 3)
        {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        View progressContainer = findViewById(R.id.sync_progress_container);
        View errorContainer = findViewById(R.id.sync_error_container);
        if (result.code == 0) // in progress
        {
            progressContainer.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);

            ProgressBar pb = findViewById(R.id.sync_progress);
            // A progress of -1 means no known amount, so the bar spins; any other value, for
            // example 40, is set as the bar's progress.
            if (result.progress == -1)
            {
                pb.setIndeterminate(true);
            }
            else
            {
                pb.setIndeterminate(false);
                pb.setProgress(result.progress);
            }
            return;
        }

        progressContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);

        switch (result.code)
        {
            case 6:
            {
                // A user-resolvable Play services error is passed on with its error code so the
                // error screen can offer the system's resolution dialog (message 10). Otherwise
                // the error is offered as report-and-retry with "error=<code>" as the logged
                // detail.
                if (GoogleApiAvailability.getInstance().isUserResolvableError(result.playServicesErrorCode))
                {
                    Bundle args = new Bundle();
                    args.putInt("play_services_error_code", result.playServicesErrorCode);
                    showSyncError(result, R.string.sync_status_play_services_error, R.string.sync_hint_play_services_error, R.string.sync_question_resolve_error, SyncAction.RESOLVE_PLAY_SERVICES_ERROR, args, null);
                    return;
                }
                else
                {
                    String extra = "error=" + result.playServicesErrorCode;
                    showSyncError(result, R.string.sync_status_play_services_error, R.string.sync_hint_play_services_error, R.string.sync_question_retry, SyncAction.REPORT_AND_RETRY, null, extra);
                }
                break;
            }
            case 5:
            {
                // An auth error that carries a recovery intent is resolved by starting that intent
                // (message 12, request 11). Without one, the choice is sign-in when there is no
                // account and a plain retry when there is one.
                if (result.intent != null)
                {
                    Bundle args = new Bundle();
                    args.putParcelable("google_auth_error_recovery_intent", result.intent);
                    showSyncError(result, R.string.sync_status_auth_error, R.string.sync_hint_auth_error, R.string.sync_question_resolve_error, SyncAction.RESOLVE_AUTH_ERROR, args, null);
                    return;
                }

                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (signInAccount == null)
                {
                    showSyncError(result, R.string.sync_status_not_signed_in, R.string.sync_hint_auth_error, R.string.sync_question_sign_in, SyncAction.SIGN_IN, null, null);
                    return;
                }
                showSyncError(result, R.string.sync_status_auth_error, R.string.sync_hint_auth_error, R.string.sync_question_retry, SyncAction.RETRY, null, null);
                break;
            }
            case 10:
            {
                showSyncError(result, R.string.sync_status_play_services_error, R.string.sync_hint_play_services_error, R.string.sync_question_retry, SyncAction.RETRY, null, null);
                break;
            }
            case 9:
            {
                showSyncError(result, R.string.sync_status_storage_space_error, R.string.sync_hint_storage_space_error, R.string.sync_question_retry, SyncAction.RETRY, null, null);
                break;
            }
            case 4:
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // The same code 4 is worded as no connection when no active network is connected
                // at the moment, and as a network error otherwise.
                int statusRes = networkInfo == null || !networkInfo.isConnected() ? R.string.sync_status_no_internet_connection : R.string.sync_status_network_error;
                showSyncError(result, statusRes, R.string.sync_hint_network_error, R.string.sync_question_retry, SyncAction.RETRY, null, null);
                break;
            }
            case 7:
            {
                showSyncError(result, R.string.sync_status_lock_error, R.string.sync_hint_lock_error, R.string.sync_question_retry, SyncAction.RETRY_DELETE_LOCK, null, null);
                break;
            }
            default:
            {
                // Unknown codes are logged with their details and then fall through into the
                // generic error of codes 2 and 8, since this case has no break.
                Preconditions.logException(null, "202010051612: c=", result.code, " d=", result.statusDetails, " e=", result.exceptionName);
            }
            case 2:
            case 8:
            {
                showSyncError(result, R.string.sync_status_error, R.string.sync_hint_unknown_error, R.string.sync_question_retry, SyncAction.RETRY, null, null);
                break;
            }
        }
    }

    /**
     * Creates Google SignIn Client
     */
    private GoogleSignInClient createSignInClient()
    {
        // Requests the email plus Drive's app-data and file scopes; requestDriveAccess and
        // handleSignedInAccount use the same two scopes, so all three must change together.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"), new Scope("https://www.googleapis.com/auth/drive.file"));
        GoogleSignInOptions gso = builder.build();
        return GoogleSignIn.getClient(this, gso);
    }

    /**
     * @return the currently shown diary fragment, or null if not found
     */
    @Nullable
    private DiaryFragment findDiaryFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (DiaryFragment) fragmentManager.findFragmentByTag("diary_fragment");
    }

    /**
     * Acts on the current intent. A view intent opens today's page and, if it has data, sends that
     * Uri string to the page as message 6. A cancel-sync intent asks for confirmation. Any other
     * action is ignored.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        switch (action)
        {
            case Intent.ACTION_VIEW:
            {
                CompactDate today = new CompactDate();
                // The page is opened before the media message is posted, because
                // handleMediaMessage only delivers when the current page's date equals the
                // message's date.
                postWhatAndArgs(3, today.toInt(), 0);
                Uri uri = intent.getData();
                if (uri != null)
                {
                    Bundle args = new Bundle();
                    args.putString("data", uri.toString());

                    postWhatArgsAndData(6, today.toInt(), 0, args);
                    // do not pass the same Intent always
                    setIntent(null);
                }
                break;
            }
            // The intent is cleared first so a later showDiaryScreen or onNewIntent does not show
            // the confirmation dialog again; the answer arrives in onResult under the
            // "sync_cancel_dialog" tag.
            case "com.syrato.diary.action.CANCEL_SYNC":
            {
                setIntent(null);

                CancelSyncDialog dialog = getFragmentFactory().createFragment(CancelSyncDialog.class);
                dialog.show(getSupportFragmentManager(), "sync_cancel_dialog");
                break;
            }
        }
    }

    /**
     * Reads the account from the sign-in result. Success counts as a user action, so missing Drive
     * scopes are requested or a sync is started. Failure shows a toast. Either way the diary
     * screen is shown when the task completes.
     */
    private void handleSignInResult(Intent result)
    {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        // The listeners are registered with the activity, so Play services removes them when the
        // activity stops; the weak reference also keeps a finished activity from being used.
        task.addOnSuccessListener(this, new OnSuccessListener<GoogleSignInAccount>()
        {
            private final WeakReference<DiaryActivity> activityRef = new WeakReference<>(DiaryActivity.this);

            public void onSuccess(GoogleSignInAccount googleSignInAccount)
            {
                DiaryActivity owner = activityRef.get();
                if (owner != null)
                {
                    owner.handleSignedInAccount(googleSignInAccount, true);
                }
            }
        });
        task.addOnFailureListener(this, new OnFailureListener()
        {
            private final WeakReference<DiaryActivity> activityRef = new WeakReference<>(DiaryActivity.this);

            public void onFailure(Exception e)
            {
                DiaryActivity owner = activityRef.get();
                if (owner != null)
                {
                    owner.showSignInFailure();
                }
            }
        });
        task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
        {
            public void onComplete(@NonNull Task<GoogleSignInAccount> task)
            {
                postWhat(1); // show diary screen
            }
        });
    }

    /**
     * Shows the export dialog on the first progress update and passes each value to it. Example:
     * the first update of 10 finds no dialog while exporting is false, so it creates the dialog,
     * sets exporting and shows 10. A later update after the user has dismissed the dialog finds
     * none with exporting still set, and is dropped.
     */
    private void updateExportProgress(int progress)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ProgressDialog fragment = (ProgressDialog) fragmentManager.findFragmentByTag("export_progress_dialog");
        if (fragment == null)
        {
            if (exporting)
            {
                return;
            }

            fragment = getFragmentFactory().createFragment(ProgressDialog.class);
            fragment.show(fragmentManager, "export_progress_dialog");

            exporting = true;
        }
        fragment.setProgress(progress);
    }

    private void logSyncError(SyncResult result, String extra)
    {
        Preconditions.logException(null, "Unrecoverable sync error. code=", result.code, " extra=", extra);
    }

    /**
     * Gives a shared media Uri to the page of the date in arg1, with arg2 counting retries. If the
     * diary is ready but shows another page, it is retried every 500 ms while arg2 is below 10, so
     * at most ten retries. If the diary is not ready, the message is queued with its count reset
     * to 0 until onReset.
     */
    private void handleMediaMessage(Message msg)
    {
        // Requires a diary fragment; message 6 is only posted from handleIntent, which runs when
        // the diary screen exists or is being shown.
        DiaryFragment diaryFragment = Preconditions.requireNonNull(findDiaryFragment());
        if (diaryFragment.isReady())
        {
            PageFragment pageFragment = diaryFragment.getCurrentPage();
            if (pageFragment != null && new CompactDate(msg.arg1).equals(pageFragment.getPage().getDate()))
            {
                Uri mediaUri = Uri.parse(msg.getData().getString("data"));
                diaryFragment.passUriToPage(mediaUri);
            }
            else if (msg.arg2 < 10)
            {
                // the page does not show the requested date yet... try again
                Handler handler = getSafeHandler();
                Message retryMsg = handler.obtainMessage(6, msg.arg1, msg.arg2 + 1);
                retryMsg.setData(msg.getData());
                handler.sendMessageDelayed(retryMsg, 500);
            }
        }
        else
        {
            Message pendingMsg = getSafeHandler().obtainMessage(6, msg.arg1, 0);
            pendingMsg.setData(msg.getData());
            pendingMessages.add(pendingMsg);
        }
    }

    /**
     * Removes the headless export controller, then dismisses the progress dialog. If the dialog is
     * not found yet, it retries every 500 ms with counter 1 to 6, so at most six retries and about
     * three seconds. Cancellation posts this as message 8 with counter 0.
     */
    private void finishExport(int counter)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment exportController = fragmentManager.findFragmentByTag("export_controller");
        if (exportController != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(exportController);
            transaction.commit();
        }

        // Guards against a second finish for the same export; the flag is cleared before the
        // dialog lookup, so only the retries of this message (counter above 0) go on to it.
        if (!exporting && counter == 0)
        {
            return;
        }
        exporting = false;

        ProgressDialog fragment = (ProgressDialog) fragmentManager.findFragmentByTag("export_progress_dialog");
        if (fragment != null)
        {
            fragment.dismiss();
        }
        else if (counter < 6)
        {
            // dialog not found yet, try again later
            counter++;
            // The counter rides in arg1 of message 8, so onMessage passes it back here on the next
            // attempt.
            Handler safeHandler = getSafeHandler();
            safeHandler.sendMessageDelayed(safeHandler.obtainMessage(8, counter, 0), 500);
        }
    }

    /**
     * Scrolls the diary to the date, or, while the diary fragment is missing or not ready, queues
     * message 3 for onReset to replay.
     */
    private void openPage(@NonNull CompactDate when)
    {
        DiaryFragment fragment = findDiaryFragment();
        if (fragment == null || !fragment.isReady())
        {
            pendingMessages.add(getSafeHandler().obtainMessage(3, when.toInt(), 0));
        }
        else
        {
            findDiaryFragment().scrollToDate(when);
        }
    }

    /**
     * Asks for the Drive scopes for the last account, with no-op when no one is signed in. The
     * answer arrives as request 9, where accountCheckPending decides whether the account is
     * checked again.
     */
    private void requestDriveAccess()
    {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount == null)
        {
            return;
        }

        GoogleSignIn.requestPermissions(this, 9, signInAccount, new Scope("https://www.googleapis.com/auth/drive.appdata"), new Scope("https://www.googleapis.com/auth/drive.file"));
    }

    /**
     * Starts a sync without the lock-deleting option used by RETRY_DELETE_LOCK.
     */
    private void retrySync()
    {
        if (syncManager != null)
        {
            syncManager.startSync(false);
        }
    }

    /**
     * Ignored while the diary is locked. Otherwise the recovery intent saved by showSyncStatus
     * must be in args, and its result (request 11) re-checks the account as a user action.
     */
    private void resolveAuthError(Bundle args)
    {
        if (!diaryEnabled)
        {
            return;
        }

        Intent recoveryIntent = Preconditions.requireNonNull(Preconditions.requireNonNull(args).<Intent>getParcelable("google_auth_error_recovery_intent"));
        startActivityForResult(recoveryIntent, 11);
    }

    /**
     * Shows the Play services resolution dialog. Its result comes back as request 10, and
     * canceling it returns to the diary screen.
     */
    private void showPlayServicesError(int code)
    {
        GoogleApiAvailability.getInstance().showErrorDialogFragment(this, code, 10, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                postWhat(1); // show diary screen
            }
        });
    }

    /**
     * Applies the background chosen in BackgroundActivity (request 3), carried as the result
     * intent under "data". It is dropped if the diary fragment is no longer present.
     */
    private void applyBackground(Bundle data)
    {
        Intent intent = Preconditions.requireNonNull((Intent) data.getParcelable("data"));
        DiaryFragment diaryFragment = findDiaryFragment();
        if (diaryFragment != null)
        {
            diaryFragment.applyBackground(BackgroundActivity.getBackgroundId(intent), BackgroundActivity.getBackgroundTarget(intent));
        }
    }

    /**
     * Enables the diary and puts a new DiaryFragment into the content container with the banner
     * shown. It hides the keyboard, handles any intent that is still set and refreshes the sync
     * bar.
     */
    private void showDiaryScreen()
    {
        setDiaryEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment diaryFragment = getFragmentFactory().createFragment(DiaryFragment.class);
        transaction.replace(R.id.content, diaryFragment, "diary_fragment");
        transaction.commit();
        setBannerVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) Preconditions.requireNonNullAs(getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // handleIntent only posts messages, so the pages they open or fill are queued through
        // openPage or handleMediaMessage until the new fragment is ready.
        if (getIntent() != null)
        {
            handleIntent();
        }

        updateSyncStatus();
    }

    /**
     * Starts the chooser for the intent built by ShareContentController and then removes that
     * controller, which must still be attached; expectingResult keeps the lock from starting while
     * the chooser is in front.
     */
    private void startShare(Bundle data)
    {
        Intent intent = data.getParcelable("data");
        expectingResult = true;
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("share_controller");
        transaction.remove(Preconditions.requireNonNull(fragment));
        transaction.commit();
    }

    /**
     * Replaces the content with the sign-in screen; its button leads to onSignInClicked.
     */
    private void showSignIn()
    {
        findViewById(R.id.sync_status_container).setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = getFragmentFactory().createFragment(SignInFragment.class);
        transaction.replace(R.id.content, fragment, "sign_in_fragment");
        transaction.commit();
    }

    /**
     * The arguments are stored before the fragment is created, because the fragment factory reads
     * syncErrorArgs when it builds SyncErrorFragment.
     */
    private void showSyncErrorScreen(Bundle args)
    {
        syncErrorArgs = args;

        findViewById(R.id.sync_status_container).setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = getFragmentFactory().createFragment(SyncErrorFragment.class);
        transaction.replace(R.id.content, fragment, "sync_error_fragment");
        transaction.commit();
    }

    /**
     * Starts a zip export to the chosen Uri in a retained headless fragment, so the task survives
     * recreation. The listener holds the activity only weakly: progress opens and updates the
     * dialog, cancellation posts message 8, and the result shows a toast. The controller is added
     * before startExport so finishExport and onCancel can find it by tag.
     */
    @SuppressWarnings("unchecked")
    private void startExport(Uri uri)
    {
        DataExportController exportController = DataExportController.newInstance(this, uri);
        exportController.setRetainInstance(true);

        ObservableTask task = exportController.getExportTask();
        ExportProgressListener listener = new ExportProgressListener(this);
        task.addResultObserver(listener);
        task.addProgressObserver(listener);
        task.addCancelObserver(listener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(exportController, "export_controller"); // add, do not show
        transaction.commit();

        exportController.startExport();
    }

    /**
     * Sets whether the diary is usable and shows or hides the up button to match. The first enable
     * creates the sync controller, binds it and observes its status for the activity's lifetime;
     * disabling leaves the controller in place.
     */
    private void setDiaryEnabled(boolean enabled)
    {
        diaryEnabled = enabled;
        ActionBar actionBar = Preconditions.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(diaryEnabled);
        actionBar.setHomeButtonEnabled(diaryEnabled);

        if (diaryEnabled && syncManager == null)
        {
            syncManager = new SyncController();
            syncManager.bind(this);
            syncManager.getStatus().observe(this, new Observer<SyncResult>()
            {
                @Override
                public void onChanged(SyncResult status)
                {
                    if (status != null)
                    {
                        showSyncStatus(status);
                    }
                }
            });
        }
    }

    /*
     * MessageHandler
     */

    @Override
    public void onMessage(Message msg)
    {
        // Every posted message lands here. Codes not listed go to the base class, so new codes
        // must not clash with the ones it handles.
        switch (msg.what)
        {
            case 1:
            {
                showDiaryScreen();
                break;
            }
            case 2:
            {
                showSignIn();
                break;
            }
            case 9:
            {
                requestDriveAccess();
                break;
            }
            case 10:
            {
                showPlayServicesError(msg.arg1);
                break;
            }
            case 11:
            {
                showSyncErrorScreen(msg.getData());
                break;
            }
            case 12:
            {
                resolveAuthError(msg.getData());
                break;
            }
            case 13:
            {
                retrySync();
                break;
            }
            case 3:
            {
                openPage(new CompactDate(msg.arg1));
                break;
            }
            case 4:
            {
                applyBackground(msg.getData());
                break;
            }
            case 5:
            {
                startShare(msg.getData());
                break;
            }
            case 6:
            {
                handleMediaMessage(msg);
                break;
            }
            case 7:
            {
                startExport((Uri) msg.getData().getParcelable("data"));
                break;
            }
            case 8:
            {
                finishExport(msg.arg1);
                break;
            }
            default:
            {
                super.onMessage(msg);
            }
        }
    }

    /**
     * Replays the messages queued while the diary was not ready. Each one either succeeds now or,
     * if still not ready, is queued again by its handler.
     */
    @Override
    public void onReset()
    {
        for (Message message : pendingMessages)
        {
            getSafeHandler().sendMessage(message);
        }
        pendingMessages.clear();
    }

    /*
     * Activity
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 2 calendar, 3 background, 8 sign-in, 9 Drive permissions, 5 export
        // target, 11 auth recovery, 10 Play services dialog. Any other code goes to the base
        // class.
        switch (requestCode)
        {
            case 2:
            {
                if (resultCode == RESULT_OK)
                {
                    CompactDate date = CalendarActivity.getDateFromIntent(data);
                    postWhatAndArgs(3, date.toInt(), 0); // open the diary page with selected date
                }
                break;
            }
            case 3:
            {
                if (resultCode == RESULT_OK)
                {
                    Bundle args = new Bundle();
                    args.putParcelable("data", data);
                    postWhatAndData(4, args);
                }
                break;
            }
            // A canceled sign-in is silent, while any other non-OK result, or OK without data,
            // shows the failure toast.
            case 8:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    handleSignInResult(data);
                }
                else if (resultCode != RESULT_CANCELED)
                {
                    showSignInFailure();
                }
                break;
            }
            case 9:
            {
                if (resultCode == RESULT_OK && accountCheckPending)
                {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null)
                    {
                        handleSignedInAccount(account, true);
                    }
                }
                // Answered once: a declined request is not asked again on every resume.
                accountCheckPending = false;
                break;
            }
            case 5:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        Bundle args = new Bundle();
                        args.putParcelable("data", uri);
                        postWhatAndData(7, args);
                    }
                }
                break;
            }
            case 11:
            {
                if (resultCode == RESULT_OK)
                {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null)
                    {
                        handleSignedInAccount(account, true);
                    }
                }
                break;
            }
            // Whether the Play services dialog succeeded or not, the diary screen is shown again;
            // only success restarts the sync.
            case 10:
            {
                if (resultCode == RESULT_OK && syncManager != null)
                {
                    syncManager.startSync(false);
                }
                postWhat(1); // show diary screen
                break;
            }
            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * An IllegalStateException from the back press is reported through
     * Preconditions.reportAndThrow. If that returns, throwing null raises a NullPointerException,
     * so the method never completes normally after the error.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
        }
        catch (IllegalStateException e)
        {
            Preconditions.reportAndThrow(e, "201708241310: 1");
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved argument bundles are read before super.onCreate, because super.onCreate
        // recreates fragments through DiaryFragmentFactory, which reads shareArgs and
        // syncErrorArgs.
        if (savedInstanceState != null)
        {
            shareArgs = savedInstanceState.getBundle("share_content_controller_args");
            syncErrorArgs = savedInstanceState.getBundle("sync_error_fragment_args");
        }

        // The factory must be set before super.onCreate so restored fragments are also built by it
        // and get their arguments.
        getSupportFragmentManager().setFragmentFactory(new DiaryFragmentFactory());
        super.onCreate(savedInstanceState);

        // If inflating the layout fails, the background manager frees memory and a GC is requested
        // before one more attempt; a second failure is not caught.
        try
        {
            setContentView(R.layout.diary_activity);
        }
        catch (Throwable e)
        {
            BackgroundManager manager = BackgroundManager.getInstance(this);
            manager.onLowMemory();
            System.gc();
            setContentView(R.layout.diary_activity);
        }

        ListView drawer = Preconditions.requireNonNullAs(findViewById(R.id.navigation_options));
        drawer.setAdapter(new NavigationOptionsAdapter(this));

        ActivityDelegate delegate = new ActivityDelegate(this, (DrawerLayout) findViewById(R.id.drawer_layout), drawer);
        initDelegate(delegate);

        boolean isDiaryShown = true;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The content save controller is retained, so after recreation the existing instance is
        // reused instead of adding a second one with the same tag.
        Fragment fragment = fragmentManager.findFragmentByTag("content_save_controller");
        if (fragment == null)
        {
            ContentSaveController contentSaveController = getFragmentFactory().createFragment(ContentSaveController.class);
            contentSaveController.setRetainInstance(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(contentSaveController, "content_save_controller");
            transaction.commit();
        }

        boolean hasDiaryScreen = fragmentManager.findFragmentByTag("diary_fragment") != null || fragmentManager.findFragmentByTag("sync_error_fragment") != null;
        // On a fresh start: with the EULA accepted, a password shows the lock and leaves the diary
        // disabled, and no password enables the diary so onPostResume shows it. Without the EULA,
        // the welcome screen is added. On restore, the diary counts as shown if a diary or
        // sync-error fragment came back.
        if (savedInstanceState == null)
        {
            accountCheckPending = true;

            if (EulaFragment.isAccepted(this))
            {
                if (PasswordStore.hasPassword(this))
                {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    Fragment verifyPasswordFragment = getFragmentFactory().createFragment(VerifyPasswordFragment.class);
                    transaction.add(R.id.content, verifyPasswordFragment, "verify_password_fragment");
                    transaction.commit();

                    isDiaryShown = false;
                }
            }
            else
            {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment welcome = getFragmentFactory().createFragment(WelcomeFragment.class);
                transaction.add(R.id.content, welcome, "welcome_fragment");
                transaction.commit();

                isDiaryShown = hasDiaryScreen;
            }
        }
        else
        {
            isDiaryShown = hasDiaryScreen;
        }

        setDiaryEnabled(isDiaryShown);

        loadDefaultBanner((AdMobView) findViewById(R.id.ad), new ByteTableProvider());

        // While the diary is disabled, the banner is hidden and the options menu is rebuilt.
        if (!diaryEnabled)
        {
            setBannerVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Retries building the panel view once after an OutOfMemoryError, having first let the
     * background manager free memory.
     */
    @Override
    public View onCreatePanelView(int featureId)
    {
        try
        {
            return super.onCreatePanelView(featureId);
        }
        catch (OutOfMemoryError e)
        {
            BackgroundManager manager = BackgroundManager.getInstance(this);
            manager.onLowMemory();
            System.gc();
            return super.onCreatePanelView(featureId);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        BackgroundManager manager = BackgroundManager.getInstance(this);
        manager.onLowMemory();
    }

    /**
     * The new intent is kept in any case. It is handled now only when the diary fragment exists;
     * otherwise showDiaryScreen handles it later.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null)
        {
            setIntent(intent);

            DiaryFragment diaryFragment = findDiaryFragment();
            if (diaryFragment != null)
            {
                handleIntent();
            }
        }
    }

    /**
     * Unbinding here pairs with the bind in onResume, so the controller is only bound while the
     * activity is in front.
     */
    @Override
    protected void onPause()
    {
        if (syncManager != null)
        {
            syncManager.unbind();
        }

        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // A diary that is enabled but has no diary fragment, as after a fresh start without a
        // password, gets its screen posted here.
        if (EulaFragment.isAccepted(this) && diaryEnabled && getSupportFragmentManager().findFragmentByTag("diary_fragment") == null)
        {
            postWhat(1); // show diary screen
        }

        ImageManager.getInstance(this).getRotationRegistry().start(this);
    }

    /**
     * Any granted permission is enough; if none are granted, or the results are empty, the save
     * controller reports a read failure. The controller must exist, which onCreate ensures.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ContentSaveController contentSaveController = (ContentSaveController) fragmentManager.findFragmentByTag("content_save_controller");
        contentSaveController = Preconditions.requireNonNullAs(contentSaveController);
        for (int result : results)
        {
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                contentSaveController.onPermissionGranted();
                return;
            }
        }
        contentSaveController.onReadFailed();
    }

    /**
     * On the first resume after a fresh start, an existing account is checked without counting as
     * a user action, so it may ask for Drive scopes but does not start a sync.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (accountCheckPending)
        {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null)
            {
                handleSignedInAccount(account, false);
            }
        }

        if (syncManager != null)
        {
            syncManager.bind(this);
        }

        if (findDiaryFragment() != null)
        {
            updateSyncStatus();
        }
    }

    /**
     * Only bundles that were set are saved; onCreate reads them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (shareArgs != null)
        {
            outState.putBundle("share_content_controller_args", shareArgs);
        }

        if (syncErrorArgs != null)
        {
            outState.putBundle("sync_error_fragment_args", syncErrorArgs);
        }
    }

    /**
     * Locks the diary behind the password when the user leaves, unless a result is expected from
     * an activity this one started. The flag is then reset, so only one departure is skipped.
     */
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        if (!expectingResult && PasswordStore.hasPassword(this))
        {
            showVerifyPassword();
        }
        expectingResult = false;
    }

    /*
     * Listeners
     */

    @Override
    protected void startSettingsActivity()
    {
        expectingResult = true; // wait for the result, do not lock until activity is hidden
        startActivityForResult(DiarySettingsActivity.createIntent(this), 4);
    }

    @Override
    public void showCalendar()
    {
        expectingResult = true; // wait for the result, do not lock until activity is hidden

        // The calendar reads its days through a static provider, so it is set before each launch;
        // the chosen date returns as request 2 and opens that page.
        CalendarActivity.setDataProvider(new CalendarActivity.DataProvider()
        {
            @Override
            public DayProvider createDayProvider(Context context)
            {
                return new CalendarDataSource(context);
            }
        });
        Intent intent = CalendarActivity.createIntent(getApplicationContext(), R.style.CalendarTheme);
        startActivityForResult(intent, 2);
    }

    /**
     * Both add methods hand the item to the retained save controller, which must exist, so the
     * save can outlive a recreation.
     */
    @Override
    public void addFileContent(DiaryPage page, ContentItem contentItem, File newFile, Uri uri)
    {
        Fragment contentSaveController = getSupportFragmentManager().findFragmentByTag("content_save_controller");
        contentSaveController = Preconditions.requireNonNullAs(contentSaveController);
        ((ContentSaveController) contentSaveController).addFileItem(page, contentItem, uri, newFile);
    }

    @Override
    public void addFromData(DiaryPage page, ContentItem contentItem, String data, Uri uri)
    {
        Fragment contentSaveController = getSupportFragmentManager().findFragmentByTag("content_save_controller");
        contentSaveController = Preconditions.requireNonNullAs(contentSaveController);
        ((ContentSaveController) contentSaveController).addTextItem(page, contentItem, data, uri);
    }

    /**
     * The page is passed in the intent; the result comes back as request 3 and is applied through
     * message 4.
     */
    @Override
    public void changeBackground(DiaryPage page)
    {
        expectingResult = true; // wait for the result, do not lock until activity is hidden
        startActivityForResult(BackgroundActivity.createIntent(this, page), 3);
    }

    /**
     * The items are kept in shareArgs before the controller is added, because the factory gives
     * them to it as arguments. The controller answers through onShareIntent.
     */
    @Override
    public void share(List<ContentItem> contentItems)
    {
        shareArgs = ShareContentController.itemsToBundle(contentItems);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        Fragment fragment = getFragmentFactory().createFragment(ShareContentController.class);
        transaction.add(fragment, "share_controller");
        transaction.commit();
    }

    /**
     * Posting as message 5 defers the chooser and the controller's removal until after the current
     * callback returns.
     */
    @Override
    public void onShareIntent(Intent shareIntent)
    {
        Bundle args = new Bundle();
        args.putParcelable("data", shareIntent);
        postWhatAndData(5, args);
    }

    /**
     * Requests one permission with no rationale under request code 7; the answer goes to
     * onRequestPermissionsResult.
     */
    @Override
    public void requestPermission(String permission)
    {
        requestPermissionsWithRationale(new String[]{permission}, null, 7);
    }

   /*
    * Implementations
    */

    @Override
    public boolean handleMenuItem(int itemId)
    {
        // While the diary is locked or not yet shown, every item is consumed and nothing happens.
        if (!diaryEnabled)
        {
            return true;
        }

        if (itemId == R.id.action_sign_in)
        {
            postWhat(2);
            return true;
        }
        if (itemId == R.id.action_sign_out)
        {
            signOut();
            return true;
        }
        if (itemId == R.id.action_password)
        {
            showChangePassword();
            return true;
        }
        if (itemId == R.id.action_export_to_files)
        {
            startCreateDocument();
            return true;
        }

        return super.handleMenuItem(itemId);
    }

    /**
     * Only the export dialog is handled: canceling it cancels the export task, whose cancel
     * observer then posts message 8 to finish up.
     */
    @Override
    public void onCancel(ProgressDialog dialog)
    {
        switch (Preconditions.requireNonNull(dialog.getTag()))
        {
            case "export_progress_dialog":
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                DataExportController exportController = (DataExportController) fragmentManager.findFragmentByTag("export_controller");
                if (exportController != null)
                {
                    exportController.cancelExport();
                }
                break;
            }
        }
    }

    /**
     * Ensures the account has both Drive scopes before syncing. If a scope is missing, Drive
     * access is requested (message 9), and a user action sets accountCheckPending so the answer is
     * acted on. With both scopes, only a user action starts a sync (message 13).
     */
    void handleSignedInAccount(@NonNull GoogleSignInAccount account, boolean userAction)
    {
        if (!GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/drive.appdata"), new Scope("https://www.googleapis.com/auth/drive.file")))
        {
            // A request that the user starts is answered too, also after an earlier one was declined.
            accountCheckPending |= userAction;
            postWhat(9); // request drive access
            return;
        }

        if (userAction)
        {
            postWhat(13);
        }
    }

    @Override
    public void onMenuChanged(MenuEntry menuEntry)
    {
        super.onMenuChanged(menuEntry);
        // The menu entry is cast to NavigationOptionsAdapter, so the entry passed in must be the
        // adapter set on the drawer in onCreate.
        boolean signedIn = GoogleSignIn.getLastSignedInAccount(this) != null;
        ((NavigationOptionsAdapter) menuEntry).updateSignItem(signedIn);
    }

    public void showAddItemDialog()
    {
        // Showing a dialog throws IllegalStateException once state is saved, so in that case the
        // dialog is silently not shown.
        try
        {
            AddItemDialog dialog = getFragmentFactory().createFragment(AddItemDialog.class);
            dialog.show(getSupportFragmentManager(), null);
        }
        catch (IllegalStateException e)
        {
            // ignored
        }
    }

    @Override
    public int getCopyrightYear()
    {
        return 2014;
    }

    /**
     * Dispatches MessageBox answers by tag: confirming the sync cancel dialog stops a running
     * sync, and the text measure error dialog passes the chosen button on.
     */
    @Override
    public void onResult(MessageBox dialog, int which)
    {
        switch (Preconditions.requireNonNull(dialog.getTag()))
        {
            case "sync_cancel_dialog":
            {
                if (which == DialogInterface.BUTTON_POSITIVE && syncManager != null)
                {
                    syncManager.cancel();
                }
                break;
            }
            case "CrashDebugTextView_MeasureErrorDialog":
            {
                ContentItemTextView.reportCrash(this, which);
                break;
            }
        }
    }

    @Override
    public void onDone()
    {
        postWhat(1);  // show diary screen
    }

    @Override
    public void onItemTypeSelected(int type)
    {
        DiaryFragment diaryFragment = findDiaryFragment();
        if (diaryFragment != null)
        {
            diaryFragment.addContentOfType(type);
        }
    }

    @Override
    public void onCancelClicked()
    {
        postWhat(1);
    }

    @Override
    public void onDismissed()
    {
        postWhat(1);
    }

    @Override
    public void onSignInClicked()
    {
        Intent signInIntent = createSignInClient().getSignInIntent();
        startActivityForResult(signInIntent, 8);
    }

    /**
     * Acts on the choice made on the sync error screen. A sync is started before returning to the
     * diary, RETRY_DELETE_LOCK with true and plain retries with false. Sign-in, auth and Play
     * services resolution post their own screens instead of returning to the diary. syncManager is
     * set here, because the error screen is only reached when the diary is enabled.
     */
    @Override
    public void onRecoveryConfirmed(final SyncAction type, final Bundle args)
    {
        switch (type)
        {
            case SIGN_IN:
            {
                postWhat(2); // show sign in
                return;
            }
            case RETRY_DELETE_LOCK:
            {
                syncManager.startSync(true);
                break;
            }
            case RETRY:
            case REPORT_AND_RETRY:
            {
                syncManager.startSync(false);
                break;
            }
            case RESOLVE_AUTH_ERROR:
            {
                postWhatAndData(12, Preconditions.requireNonNull(args));
                return;
            }
            case RESOLVE_PLAY_SERVICES_ERROR:
            {
                int code = Preconditions.requireNonNull(args).getInt("play_services_error_code");
                postWhatAndArgs(10, code, 0);
                return;
            }
            default:
            {
                return;
            }
        }
        postWhat(1); // show diary screen
    }

    /**
     * Returns to the diary only when it is enabled; otherwise the current screen stays.
     */
    @Override
    public void onRecoveryCancelled()
    {
        if (!diaryEnabled)
        {
            return;
        }
        postWhat(1); // show diary screen
    }

    @Override
    public void prepareActivityResult()
    {
        expectingResult = true; // wait for the result, do not lock until activity is hidden
    }

    /**
     * The diary is enabled right away, before the posted message shows its screen, so the flag is
     * already set for callbacks that run in between.
     */
    @Override
    public void onVerified()
    {
        postWhat(1);
        setDiaryEnabled(true);
    }

    /**
     * A distinct class so the factory can tell this dialog apart by class name and give it the
     * sync cancel texts.
     */
    public static class CancelSyncDialog extends MessageBox
    {
    }

    /**
     * Observes the export task for the activity, holding it only weakly so the retained task does
     * not keep a destroyed activity alive.
     */
    private static class ExportProgressListener implements ObservableTask.ResultObserver<Boolean>, ObservableTask.ProgressObserver<Integer>, ObservableTask.CancelObserver
    {
        private final WeakReference<DiaryActivity> activityRef;

        ExportProgressListener(DiaryActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Posts message 8 with counter 0 instead of calling finishExport directly, so the finish
         * runs from the activity's handler.
         */
        @Override
        public void onCancel(ObservableTask<?, ?> observableTask)
        {
            DiaryActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.postWhatAndArgs(8, 0, 0);
            }
        }

        @Override
        public void onProgress(ObservableTask<?, ?> observableTask, Integer status)
        {
            DiaryActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.updateExportProgress(status);
            }
        }

        /**
         * No toast is shown when the task was canceled, since finishExport already ended the
         * export for that case.
         */
        @Override
        public void onResult(ObservableTask<?, ?> observableTask, Boolean result)
        {
            DiaryActivity activity = activityRef.get();
            if (activity != null && !observableTask.isCancelled())
            {
                Toast.makeText(activity,
                        result ? R.string.archive_export_success_message : R.string.archive_export_failure_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the fragments that need arguments. Texts come from resources, and the share and
     * sync-error fragments take the saved activity fields. Any other class goes to the base
     * factory. It also runs when the system restores fragments, which is why onCreate restores
     * those fields first.
     */
    private class DiaryFragmentFactory extends BaseActivity.DialogFragmentFactory
    {
        @Override
        public Fragment instantiate(ClassLoader classLoader, String className)
        {
            Fragment fragment;
            Bundle args;

            if (className.equals(CancelSyncDialog.class.getName()))
            {
                fragment = new CancelSyncDialog();
                args = MessageBox.createArgs(getString(R.string.sync_status_in_progress),
                        getString(R.string.sync_cancel_confirmation),
                        getString(R.string.button_yes), getString(R.string.button_no));
            }
            else if (className.equals(ProgressDialog.class.getName()))
            {
                fragment = new ProgressDialog();
                args = ProgressDialog.createArgs(getString(R.string.action_export_to_files),
                        getString(R.string.archive_exporting_message),
                        ProgressDialog.CancelMode.CANCEL_BUTTON);
            }
            else if (className.equals(ShareContentController.class.getName()))
            {
                fragment = new ShareContentController();
                args = shareArgs;
            }
            else if (className.equals(SignInFragment.class.getName()))
            {
                fragment = new SignInFragment();
                args = SignInFragment.createArguments(R.drawable.drive_icon, R.string.sign_in_message, ResourcesCompat.getColor(getResources(), R.color.button_text, null));
            }
            else if (className.equals(SyncErrorFragment.class.getName()))
            {
                fragment = new SyncErrorFragment();
                args = syncErrorArgs;
            }
            else if (className.equals(WelcomeFragment.class.getName()))
            {
                fragment = new WelcomeFragment();
                args = WelcomeFragment.createArguments(R.drawable.ic_launcher);
            }
            else if (className.equals(ContentItemTextView.MeasureErrorDialog.class.getName()))
            {
                fragment = new ContentItemTextView.MeasureErrorDialog();
                args = MessageBox.createArgs(getString(R.string.text_display_error),
                        getString(R.string.text_display_error_question),
                        getString(R.string.button_accept), getString(R.string.button_cancel));
            }
            else
            {
                return super.instantiate(classLoader, className);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}
