/*
 * A sync status value that adds optional details to TaskStatus: an exception name, detail text, a
 * Play services error code and an Intent. Every constructor except the progress one passes
 * progress -1, and each one sets the fields it does not take to null. SyncController saves and
 * restores the first three details but not the intent.
 */
package com.syrato.diary.sync;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.check.TaskStatus;

public class SyncResult extends TaskStatus {
    public final String exceptionName;
    public final String statusDetails;
    public final Integer playServicesErrorCode;
    public final Intent intent;

    public SyncResult(int status) {
        super(status, -1);
        exceptionName = null;
        statusDetails = null;
        playServicesErrorCode = null;
        intent = null;
    }

    public SyncResult(int status, int progress) {
        super(status, progress);
        exceptionName = null;
        statusDetails = null;
        playServicesErrorCode = null;
        intent = null;
    }

    /**
     * The only constructor that sets intent, and it requires the intent to be non-null.
     */
    public SyncResult(int status, @NonNull Intent intent) {
        super(status, -1);
        exceptionName = null;
        statusDetails = null;
        playServicesErrorCode = null;
        this.intent = intent;
    }

    public SyncResult(int status, @Nullable String exceptionName, @Nullable String statusDetails) {
        super(status, -1);
        this.exceptionName = exceptionName;
        this.statusDetails = statusDetails;
        playServicesErrorCode = null;
        intent = null;
    }

    public SyncResult(int status, @Nullable String exceptionName, @Nullable String statusDetails,
                      @Nullable Integer playServicesErrorCode) {
        super(status, -1);
        this.exceptionName = exceptionName;
        this.statusDetails = statusDetails;
        this.playServicesErrorCode = playServicesErrorCode;
        intent = null;
    }
}
