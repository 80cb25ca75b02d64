/*
 * Runs PasswordStore's static calls against the application's shared preferences. Setting a
 * password makes hasPassword true and lets checkPassword match only the exact string; setting an
 * empty password removes the lock.
 */
package com.syrato.diary.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The password lock (jobs 3 and 4): set, check, and an empty password removing it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordStoreTest {

    @Test
    public void setPasswordIsCheckedAndKeptOnlyAsAHash() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PasswordStore.hasPassword(context));

        PasswordStore.setPassword(context, "secret");
        assertTrue(PasswordStore.hasPassword(context));
        assertTrue(PasswordStore.checkPassword(context, "secret"));
        assertFalse(PasswordStore.checkPassword(context, "Secret"));
        assertFalse(PasswordStore.checkPassword(context, ""));
        // Scans every value in the "password_store" file, whatever its key, so the plain text is
        // proved absent everywhere.
        for (Object value : context.getSharedPreferences("password_store", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(value.toString().contains("secret"));
        }

        PasswordStore.setPassword(context, "");
        assertFalse(PasswordStore.hasPassword(context));
        // With no password set, the empty string is accepted.
        assertTrue(PasswordStore.checkPassword(context, ""));
    }
}
