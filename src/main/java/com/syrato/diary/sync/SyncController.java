/*
 * Connects an activity to SyncService, saves each sync outcome in the "sync_controller"
 * preferences, and republishes status through one LiveData. bind stores the activity as host,
 * posts a saved result unless its code is 0, 1 or 3, and binds the service with flags 0. It then
 * starts a sync if settings hold a pending request or if auto-sync is due. startSync needs a prior
 * bind because it returns while host is null. Once connected, the service's status LiveData is
 * observed with host as lifecycle owner and each value is copied into status. unbind removes those
 * observers and clears host, and the static syncDisabled flag turns bind, unbind and startSync
 * into no-ops.
 */
package com.syrato.diary.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.cache.check.TaskStatus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.syrato.diary.settings.SyncSettings;

import java.util.concurrent.TimeUnit;

public class SyncController {
    /**
     * When true, bind, unbind and startSync return at once.
     */
    private static boolean syncDisabled;
    /**
     * bind starts an automatic sync only after at least this many milliseconds since the last
     * saved result.
     */
    private static final long autoSyncInterval = TimeUnit.MINUTES.toMillis(30);
    /**
     * isNewInstall reports true for this long after the first recorded run.
     */
    private static final long newInstallPeriod = TimeUnit.HOURS.toMillis(1);
    /**
     * Cached for the process; 0 means not yet loaded, so isNewInstall touches preferences only
     * until it is set.
     */
    private static long firstRunTime;

    private final SyncConnection connection = new SyncConnection();
    private final MutableLiveData<SyncResult> status = new MutableLiveData<>();
    /**
     * Activity given to bind, used to start the service and as lifecycle owner for observers; null
     * before bind and after unbind.
     */
    private FragmentActivity host;

    /**
     * Rebuilds what saveResult wrote, returning null if no status code was ever saved; the Play
     * services code stays null unless its key exists, since saveResult removes that key for null.
     */
    @Nullable
    private static SyncResult readLastResult(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sync_controller", Context.MODE_PRIVATE);
        if (!preferences.contains("last_sync.status_code")) {
            return null;
        }

        int status = preferences.getInt("last_sync.status_code", 2);
        String exceptionName = preferences.getString("last_sync.exception_name", null);
        String statusDetails = preferences.getString("last_sync.status_details", null);
        Integer playServicesErrorCode = preferences.contains("last_sync.play_services_error_code")
                ? preferences.getInt("last_sync.play_services_error_code", -1) : null;
        return new SyncResult(status, exceptionName, statusDetails, playServicesErrorCode);
    }

    /**
     * Returns 0 when nothing was saved, so the elapsed time checked in bind is huge and auto-sync
     * counts as due.
     */
    private static long readLastSyncTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sync_controller", Context.MODE_PRIVATE);
        return preferences.getLong("last_sync.time", 0);
    }

    /**
     * Set only by results with code 1; 0 if there has been none.
     */
    public static long getSyncSuccessTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sync_controller", Context.MODE_PRIVATE);
        return preferences.getLong("sync_success_time", 0);
    }

    /**
     * Signed in means GoogleSignIn has a last signed-in account for this context.
     */
    public static boolean isSignedIn(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Example: the first call stores now; 30 minutes later 30 < 60 gives true, and after 61
     * minutes it gives false.
     */
    public static boolean isNewInstall(Context context) {
        if (firstRunTime == 0) {
            // first run: check if time was stored
            SharedPreferences preferences = context.getSharedPreferences("sync_controller", Context.MODE_PRIVATE);
            if (preferences.contains("first_run_time")) {
                // read stored time
                firstRunTime = preferences.getLong("first_run_time", 0);
            } else {
                // store current time as first run time
                firstRunTime = System.currentTimeMillis();
                preferences.edit().putLong("first_run_time", firstRunTime).apply();
            }
        }

        return System.currentTimeMillis() - firstRunTime < newInstallPeriod;
    }

    /**
     * Every call overwrites the time and status code, but the success time changes only for code
     * 1; null fields remove their keys so readLastResult cannot return stale values from an
     * earlier run.
     */
    public static void saveResult(Context context, SyncResult result) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("sync_controller", Context.MODE_PRIVATE).edit();
        long currentTime = System.currentTimeMillis();
        if (result.code == 1) {
            editor.putLong("sync_success_time", currentTime);
        }
        editor.putLong("last_sync.time", currentTime);
        editor.putInt("last_sync.status_code", result.code);
        if (result.statusDetails != null) {
            editor.putString("last_sync.status_details", result.statusDetails);
        } else {
            editor.remove("last_sync.status_details");
        }
        if (result.exceptionName != null) {
            editor.putString("last_sync.exception_name", result.exceptionName);
        } else {
            editor.remove("last_sync.exception_name");
        }
        if (result.playServicesErrorCode != null) {
            editor.putInt("last_sync.play_services_error_code", result.playServicesErrorCode);
        } else {
            editor.remove("last_sync.play_services_error_code");
        }
        editor.apply();
    }

    /**
     * Does nothing until a binder has arrived.
     */
    public void cancel() {
        if (connection.service != null) {
            connection.service.cancel();
        }
    }

    /**
     * Observers are removed before unbinding so service updates stop reaching status; after host
     * is cleared, startSync returns until the next bind.
     */
    public void unbind() {
        if (syncDisabled) {
            return;
        }
        if (connection.service != null) {
            connection.service.getStatus().removeObservers(host);
        }
        host.unbindService(connection);
        host = null;
    }

    public void bind(FragmentActivity activity) {
        if (syncDisabled) {
            return;
        }

        // publish last saved result
        host = activity;
        // A saved result with code 2, for example, is posted so observers see it when the activity
        // binds; codes 0, 1 and 3 are not republished.
        SyncResult lastSyncResult = readLastResult(activity);
        if (lastSyncResult != null &&
                lastSyncResult.code != 0 &&
                lastSyncResult.code != 1 &&
                lastSyncResult.code != 3) {
            status.postValue(lastSyncResult);
        }

        // bind service
        activity.bindService(new Intent(activity, SyncService.class), connection, 0);

        // request sync
        boolean syncRequested = SyncSettings.consumeSyncRequest(activity);
        // A pending request, once consumed, takes priority over the schedule check.
        if (syncRequested) {
            startSync(false);
            return;
        }

        // check sync schedule
        if (isSignedIn(activity)) {
            if (SyncSettings.isAutoSyncEnabled(activity)) {
                // Example: a result saved 29 minutes ago gives 29 < 30 and no sync; at 30 minutes
                // a sync starts.
                if (System.currentTimeMillis() - readLastSyncTime(activity) >= autoSyncInterval) {
                    startSync(false);
                    return;
                }
            }
        }
    }

    /**
     * fixLock adds the delete_lock extra; nothing happens when sync is disabled, unbound or signed
     * out.
     */
    public void startSync(boolean fixLock) {
        if (syncDisabled) {
            return;
        }
        if (host == null) {
            return;
        }
        if (!isSignedIn(host)) {
            return;
        }

        // start service
        Intent intent = new Intent(host, SyncService.class);
        if (fixLock) {
            intent.putExtra("delete_lock", true);
        }
        // From Android O the service is started with startForegroundService, which requires it to
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            host.startForegroundService(intent);
        } else {
            host.startService(intent);
        }

        // publish status
        TaskStatus old = status.getValue();
        // Posts code 0 with progress -1 only if the current status is not already code 0, so
        // repeated calls do not re-post.
        if (old == null || old.code != 0) {
            status.postValue(new SyncResult(0, -1));
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void clearStatus() {
        status.setValue(null);
    }

    /**
     * service is null before connection and after disconnection; cancel and unbind check it.
     */
    private class SyncConnection implements ServiceConnection {
        private SyncService.SyncBinder service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Without a host there is no lifecycle owner for the observer, so the binder is not
            // kept.
            if (host == null) {
                return;
            }

            service = (SyncService.SyncBinder) binder;

            // observe service status and update it for observers
            service.getStatus().observe(host, new Observer<SyncResult>() {
                @Override
                public void onChanged(SyncResult result) {
                    // LiveData calls observers on the main thread, so setValue is allowed here.
                    status.setValue(result);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cancel becomes a no-op until the next connection.
            service = null;
        }
    }

    public final LiveData<SyncResult> getStatus() {
        return status;
    }
}
