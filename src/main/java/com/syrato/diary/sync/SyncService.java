/*
 * Foreground service that runs a sync with the signed-in Google account on one background thread
 * and reports status through LiveData reached via SyncBinder. onStartCommand counts requests, at
 * most one running and one pending, shows the sync notification and starts a worker. Each worker
 * ends by messaging a main-thread Handler, whose finishIfIdle starts the pending request or stops
 * the service. runSync opens the two content providers and calls performSync to connect, convert
 * legacy data and run SyncEngine; it then turns the outcome into a SyncResult that is saved
 * through SyncController and posted. A shared CancellationSignal is checked between steps.
 */
package com.syrato.diary.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.cache.check.Preconditions;
import app.cache.check.SyncProgress;
import app.cache.io.StreamUtils;
import app.cache.SyncEngine;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.syrato.diary.DiaryActivity;
import com.syrato.diary.R;
import com.syrato.diary.sync.drive.ConvertedFolderSync;
import com.syrato.diary.sync.drive.DriveSync;
import com.syrato.diary.sync.drive.DriveTreeProvider;
import com.syrato.diary.sync.drive2.DiarySyncStore;
import com.syrato.diary.sync.records.ProviderSync;

import androidx.core.os.CancellationSignal;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncService extends LifecycleService {

    /**
     * Carries the SyncResult values posted by runSync and, through the source added in onCreate,
     * each progress update from workerData.
     */
    private final MediatorLiveData<SyncResult> statusData = new MediatorLiveData<>();
    /**
     * Handed to SyncEngine in performSync; its values are relayed into statusData.
     */
    private final MutableLiveData<SyncProgress> workerData = new MutableLiveData<>();
    private final SyncBinder binder = new SyncBinder();
    private Handler handler;
    private ExecutorService executor;
    /**
     * Replaced in onCreate and whenever a start arrives with no task counted; SyncBinder.cancel
     * sets the current one, which workers, performSync and finishIfIdle check.
     */
    private CancellationSignal cancelSignal;
    /**
     * Changed only on the main thread, by onStartCommand and by finishIfIdle through the Handler:
     * 0 is idle, 1 running, 2 running with one pending.
     */
    private int activeTasks;
    /**
     * Set by a start intent with the delete_lock extra and consumed by the next startWorker, even
     * when that start is otherwise dropped as a third request.
     */
    private boolean deleteRequested;

    /**
     * Failures never reach the caller: a SyncException with code 4 returns silently, anything else
     * is logged, and the store is closed on every path, so the sync goes on either way.
     */
    private void convertLegacyData(Context context, GoogleSignInAccount signInAccount, DriveTreeProvider treeProvider) {
        DiarySyncStore store = null;
        try {
            store = new DiarySyncStore(context, Preconditions.requireNonNull(signInAccount.getAccount()));
            store.initialize();
            new ConvertedFolderSync(store, treeProvider, cancelSignal).run();
        } catch (SyncException exception) {
            if (exception.getResult().code == 4) {
                return;
            }
            Preconditions.logException(exception, "Legacy data conversion failed");
        } catch (Throwable exception) {
            Preconditions.logException(exception, "Legacy data conversion failed");
        } finally {
            StreamUtils.closeQuietly(store);
        }
    }

    /**
     * Throws a SyncException with code 5 when no account is signed in. The DriveSync is returned
     * so that the caller can close it, even after a cancellation; when the sync fails it is closed
     * here.
     */
    private DriveSync performSync(Context context, ProviderSync providerSync, boolean deleteLocks) {
        providerSync.initSyncRoot();
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signInAccount != null) {
            DriveSync driveSync = new DriveSync(context, Preconditions.requireNonNull(signInAccount.getAccount()), deleteLocks);
            try {
                driveSync.connect();
                if (cancelSignal.isCanceled()) {
                    return driveSync;
                }
                convertLegacyData(context, signInAccount, driveSync);
                if (cancelSignal.isCanceled()) {
                    return driveSync;
                }
                SyncEngine syncEngine = new SyncEngine(providerSync, driveSync, workerData);
                syncEngine.setCancelSignal(cancelSignal);
                syncEngine.sync();
                return driveSync;
            } catch (Throwable exception) {
                StreamUtils.closeQuietly(driveSync);
                throw exception;
            }
        }
        throw new SyncException(new SyncResult(5));
    }

    private void runSync(Context context, boolean deleteLocks) {
        // Code 0 is posted and saved first, marking a sync in progress.
        statusData.postValue(new SyncResult(0));
        SyncController.saveResult(context, new SyncResult(0));
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient diaryProviderClient = Preconditions.requireNonNull(resolver.acquireContentProviderClient("com.syrato.diary.content.diarypagesprovider"));
        ContentProviderClient contentProviderClient = Preconditions.requireNonNull(resolver.acquireContentProviderClient("com.syrato.diary.content.ContentFileProvider"));
        ProviderSync providerSync = null;
        DriveSync driveSync = null;
        SyncResult syncResult = null;
        try {
            providerSync = new ProviderSync(context, diaryProviderClient, contentProviderClient);
            // Nulled once passed to ProviderSync so the finally block does not close it itself; if
            // the constructor throws, it is still closed there.
            contentProviderClient = null;
            driveSync = performSync(context, providerSync, deleteLocks);
            // A sync cut short by cancellation reports code 3 rather than 1.
            syncResult = new SyncResult(cancelSignal.isCanceled() ? 3 : 1);
        } catch (Throwable exception) {
            syncResult = toSyncStatus(exception);
        } finally {
            StreamUtils.closeProvider(diaryProviderClient);
            StreamUtils.closeProvider(contentProviderClient);
            StreamUtils.closeQuietly(providerSync);
            StreamUtils.closeQuietly(driveSync);
            // Falls back to code 2 when no result was set, so something is always saved and
            // posted.
            if (syncResult == null) {
                Preconditions.logException(null, "Sync status is null");
                syncResult = new SyncResult(2);
            }
            SyncController.saveResult(context, syncResult);
            // The saved result keeps the real outcome while the posted one shows the cancel: an
            // error with code 2 during a cancelled sync is saved as 2 but posted as 3.
            if (cancelSignal.isCanceled()) {
                syncResult = new SyncResult(3);
            }
            statusData.postValue(syncResult);
        }
    }

    /**
     * Unwraps a SyncException thrown directly or as the immediate cause; any other throwable
     * becomes code 2 with its simple class name and message. Codes 0, 1 and 3 are logged as
     * unexpected from an exception, 4 to 10 pass silently, and unknown codes are logged.
     */
    private SyncResult toSyncStatus(Throwable exception) {
        SyncResult syncResult;
        if (exception instanceof SyncException) {
            syncResult = ((SyncException) exception).getResult();
        } else if (exception.getCause() instanceof SyncException) {
            syncResult = ((SyncException) exception.getCause()).getResult();
        } else {
            syncResult = new SyncResult(2, exception.getClass().getSimpleName(), exception.getMessage());
        }
        switch (syncResult.code) {
            case 2:
                Preconditions.logException(exception, "exception: ", syncResult.exceptionName, " details: ", syncResult.statusDetails);
                break;
            case 0:
                Preconditions.logException(exception, "SyncException thrown for sync progress");
                break;
            case 1:
                Preconditions.logException(exception, "SyncException thrown for sync success");
                break;
            case 3:
                Preconditions.logException(exception, "SyncException thrown for sync cancel");
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            default:
                Preconditions.logException(exception, "Unknown sync status code: ", syncResult.code);
                break;
        }
        return syncResult;
    }

    private void finishIfIdle() {
        // Runs on the main thread after each worker ends; it runs the pending task unless
        // cancelled, and a cancel drops the pending task.
        if (--activeTasks == 0 || cancelSignal.isCanceled()) {
            // With 2 counted, a normal end leaves 1 and starts the pending worker; a cancel resets
            // the count to 0 and stops at once, dropping the pending request.
            activeTasks = 0;
            stopForeground(true);
            stopSelf();
        } else {
            startWorker();
        }
    }

    /**
     * The single-thread executor, created on first use, runs syncs one at a time; the delete flag
     * is captured and cleared so only this worker uses it.
     */
    private void startWorker() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        final WeakReference<Context> serviceRef = new WeakReference<>(this);
        final boolean deleteLocks = deleteRequested;
        deleteRequested = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cancelSignal.isCanceled()) {
                        return;
                    }
                    Context context = serviceRef.get();
                    if (context == null) {
                        return;
                    }
                    runSync(context, deleteLocks);
                } finally {
                    // Sent on every exit, a cancel or a collected service included, so each
                    // counted task is matched by one finishIfIdle call; handler is created in
                    // onStartCommand before the first worker starts.
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MediatorLiveData observes workerData only while statusData has active observers, so
        // progress is relayed, on the main thread, only then.
        statusData.addSource(workerData, new Observer<SyncProgress>() {
            @Override
            public void onChanged(SyncProgress progress) {
                statusData.setValue(new SyncResult(progress.status, progress.detail));
            }
        });
        cancelSignal = new CancellationSignal();
    }

    @Override
    public void onDestroy() {
        statusData.removeSource(workerData);
        if (executor != null) {
            // shutdown lets a running sync finish but accepts no new work.
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getBooleanExtra("delete_lock", false)) {
            deleteRequested = true;
        }
        if (activeTasks > 1) {
            // One task is running and another one is already pending.
            return START_NOT_STICKY;
        }
        // Counts at most 2: one running task and one pending. A start while idle takes a fresh
        // signal, so an earlier cancel does not skip it.
        if (activeTasks == 0) {
            cancelSignal = new CancellationSignal();
        }
        ++activeTasks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("sync_notification") == null) {
                NotificationChannel channel = new NotificationChannel("sync_notification",
                        getString(R.string.sync_title),
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = new Intent(this, DiaryActivity.class);
        // Tapping the notification opens DiaryActivity with the cancel-sync action.
        notificationIntent.setAction("com.syrato.diary.action.CANCEL_SYNC");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sync_notification");
        builder.setContentTitle(getString(R.string.sync_status_in_progress));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Every accepted start calls startForeground with the same id 1, so a single notification
        // is kept.
        startForeground(1, builder.build());
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1) {
                        finishIfIdle();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Only the first counted start launches a worker; a second waits for finishIfIdle after
        // the first ends.
        if (activeTasks == 1) {
            startWorker();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    class SyncBinder extends Binder {

        LiveData<SyncResult> getStatus() {
            return statusData;
        }

        /**
         * Sets the signal only; the running worker notices it between steps, and finishIfIdle then
         * stops the service and drops any pending request.
         */
        void cancel() {
            cancelSignal.cancel();
        }

    }

}
