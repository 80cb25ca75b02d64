package com.syrato.diary.sync.drive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 26's lock: this device's lock is held for five minutes and renewed within half an hour;
 * another device's lock can be taken over only once it is an hour old.
 */
@RunWith(RobolectricTestRunner.class)
public class LockFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The age is in milliseconds before now, so each lock looks exactly as old as given.
     */
    private LockFile lock(long age, long clientId) throws Exception {
        return new LockFile(context, new FileId("lock"), new JSONObject()
                .put("timestamp", System.currentTimeMillis() - age).put("client_id", clientId).toString());
    }

    @Test
    public void locksAreTakenOverWhenOursOrStaleAndRenewedWhileRecent() throws Exception {
        long ours = new JSONObject(LockFile.currentLockJson(context)).getLong("client_id");
        assertTrue(lock(0, ours).isHeldByThisDevice());
        assertTrue(lock(7_200_000, ours).canAcquire());
        // 3,000,000 ms is 50 minutes, short of the hour; 3,700,000 below is about 62 minutes.
        assertFalse(lock(3_000_000, 42).canAcquire());
        assertFalse(lock(0, 42).isHeldByThisDevice());
        assertTrue(lock(3_700_000, 42).canAcquire());

        // 600,000 ms is ten minutes: past the five-minute hold, yet inside the half hour, so it
        // can be renewed.
        LockFile aging = lock(600_000, ours);
        assertFalse(aging.isHeldByThisDevice());
        assertTrue(aging.renew());
        assertTrue(aging.isHeldByThisDevice());
        // 1,900,000 ms is about 32 minutes, past the half hour, so renewal is refused.
        assertFalse(lock(1_900_000, ours).renew());
    }
}
