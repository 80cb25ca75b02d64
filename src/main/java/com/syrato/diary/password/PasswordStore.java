package com.syrato.diary.password;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The diary password. Only a salted SHA-256 hash of it is kept, in private preferences; an empty
 * password means none, so setting it removes the stored one.
 */
public class PasswordStore {

    private static final String PREFERENCES_NAME = "password_store";
    private static final String KEY_SALT = "salt";
    private static final String KEY_HASH = "hash";

    public static boolean hasPassword(Context context) {
        return getPreferences(context).contains(KEY_HASH);
    }

    /**
     * With no password stored, only the empty password matches.
     */
    public static boolean checkPassword(Context context, String password) {
        SharedPreferences prefs = getPreferences(context);
        String hash = prefs.getString(KEY_HASH, null);
        if (hash == null) {
            // An empty stored password is never kept, so a missing hash is the same as no
            // password.
            return password.isEmpty();
        }
        // setPassword always writes salt and hash together. The empty default applies only if the
        // salt alone is missing.
        String actual = hash(prefs.getString(KEY_SALT, ""), password);
        // isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each new password gets a new random salt.
     */
    public static void setPassword(Context context, String password) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (password.isEmpty()) {
            // Both keys go, so hasPassword turns false.
            editor.remove(KEY_SALT).remove(KEY_HASH);
        } else {
            // 16 bytes give a 24-character Base64 salt with NO_WRAP.
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
            editor.putString(KEY_SALT, salt).putString(KEY_HASH, hash(salt, password));
        }
        // apply writes to disk later, but the preferences in memory change at once, so hasPassword
        // and checkPassword see the new value right away.
        editor.apply();
    }

    private static String hash(String salt, String password) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
        digest.update(salt.getBytes(StandardCharsets.UTF_8));
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        // The 32-byte digest becomes 44 Base64 characters.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
