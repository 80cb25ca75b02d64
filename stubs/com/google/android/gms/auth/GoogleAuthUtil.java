// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base), as far as the
// Google API client's GoogleAccountCredential calls it. No Google token service runs here: the
// account signed in through the GoogleSignIn stand-in gets a token that names it and the scope,
// so a Drive request carries an Authorization header; nothing checks it against Google. As Play
// services do, a scope not granted to the account is refused with an intent to ask for it.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Google's getToken throws on the main thread; this one runs on any thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("No signed-in account " + accountName);
        }
        for (String asked : scope.replaceFirst("^oauth2:", "").trim().split(" +")) {
            if (!GoogleSignIn.hasPermissions(account, new Scope(asked))) {
                throw new UserRecoverableAuthException("NeedPermission",
                        new Intent("com.google.android.gms.auth.STAND_IN_CONSENT").putExtra("scope", asked));
            }
        }
        byte[] bytes = (accountName + " " + scope).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Tokens here are made on each call and never cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
