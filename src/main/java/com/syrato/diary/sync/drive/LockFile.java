/*
 * Reads and writes a JSON lock of "timestamp" and "client_id" kept in a Drive file, and decides
 * whether this device may take the lock, still holds it, or may renew it. The device id is created
 * from the current time on first use, stored in shared preferences, and cached in a static field
 * for all instances.
 */
package com.syrato.diary.sync.drive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.check.Preconditions;

class LockFile {

    /**
     * Zero means not yet loaded; initDeviceId replaces it with a non-zero id.
     */
    private static long deviceId = 0;
    private final FileId fileRef;
    private long timestamp;
    private long clientId;

    LockFile(Context context, FileId fileId, String json) {
        initDeviceId(context);

        this.fileRef = fileId;

        try {
            JSONObject jsonObject = new JSONObject(json);
            this.timestamp = jsonObject.getLong("timestamp");
            // A missing client_id reads as 0, which never equals a loaded deviceId, so such a lock
            // is only acquirable once it is stale.
            this.clientId = jsonObject.optLong("client_id", 0);
        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
    }

    static String currentLockJson(Context context) {
        initDeviceId(context);

        return toJson(System.currentTimeMillis(), deviceId);
    }

    @SuppressLint("ApplySharedPref")
    private static void initDeviceId(Context context) {
        if (deviceId != 0) {
            return;
        }
        SharedPreferences p = context.getSharedPreferences("sync.googledrive.LockFile", Context.MODE_PRIVATE);
        deviceId = p.getLong("client_id", 0);
        if (deviceId == 0) {
            deviceId = System.currentTimeMillis();
            // commit() writes synchronously, so the new id is stored before it is used.
            p.edit().putLong("client_id", deviceId).commit();
        }
    }

    private static String toJson(long timestamp, long clientId) {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("client_id", clientId);
        } catch (JSONException e) {
            throw Preconditions.throwWrapped(e);
        }
        return json.toString();
    }

    FileId getFileRef() {
        return fileRef;
    }

    // the lock belongs to this device or is older than an hour
    boolean canAcquire() {
        if (clientId == deviceId) {
            return true;
        }
        // Another device's lock is free only after more than an hour: 3,600,001 ms since the
        // timestamp gives true, and exactly 3,600,000 gives false.
        return System.currentTimeMillis() - timestamp > 3600000L;
    }

    // this device holds the lock and it is less than five minutes old
    boolean isHeldByThisDevice() {
        return clientId == deviceId && System.currentTimeMillis() - timestamp < 300000L;
    }

    // renews the timestamp unless the lock is older than half an hour
    boolean renew() {
        long now = System.currentTimeMillis();
        // clientId is not checked here; after 1,800,001 ms this returns false and leaves the
        // timestamp unchanged.
        if (now - timestamp > 1800000L) {
            return false;
        }
        timestamp = now;
        return true;
    }

    @Override
    public String toString() {
        // Serialises deviceId rather than the parsed clientId, so the written lock always names
        // this device.
        return toJson(timestamp, deviceId);
    }
}
