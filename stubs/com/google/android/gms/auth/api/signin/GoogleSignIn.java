// Stand-in for Google Play services' GoogleSignIn (play-services-auth). No Google account service
// runs here: the account that answers the sign-in intent is stored in this app's own preferences,
// so getLastSignedInAccount answers it until the client signs out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    static final String ACTION_GRANT = "com.google.android.gms.auth.api.signin.STAND_IN_GRANT";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_SCOPES = "scopes";

    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * For a test or the start, which answer the sign-in intent: the result data of a sign-in as the
     * given e-mail, granting the scopes the sign-in intent asked for (none when it is null).
     */
    public static Intent createResultIntent(Intent signInIntent, String email) {
        ArrayList<String> scopes = signInIntent == null ? null : signInIntent.getStringArrayListExtra(EXTRA_SCOPES);
        return new Intent().putExtra(EXTRA_EMAIL, email)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes == null ? new ArrayList<String>() : scopes);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = store(context);
        String email = prefs.getString(EXTRA_EMAIL, null);
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(email, new LinkedHashSet<>(prefs.getStringSet(EXTRA_SCOPES, new HashSet<String>())));
    }

    /**
     * Reads the account from the sign-in result and stores it in the application's preferences (the
     * call has no context, so the running application's is used); a result without one fails.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new GoogleAuthException("The sign-in result holds no account"));
        }
        ArrayList<String> scopes = data.getStringArrayListExtra(EXTRA_SCOPES);
        GoogleSignInAccount account = new GoogleSignInAccount(email, new LinkedHashSet<>(scopes == null ? new ArrayList<String>() : scopes));
        save(ActivityThread.currentApplication(), account);
        return Tasks.forResult(account);
    }

    /**
     * A null account throws here; the real hasPermissions answers false for it.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        for (Scope scope : scopes) {
            if (!account.grantedScopes.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    /**
     * No consent screen runs here: the scopes are granted to the stored account at once, and the
     * request intent is started for whoever holds the activity's result to answer.
     */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        account.grantedScopes.addAll(uris);
        GoogleSignInAccount stored = getLastSignedInAccount(activity);
        if (stored != null && stored.getEmail().equals(account.getEmail())) {
            stored.grantedScopes.addAll(uris);
            save(activity, stored);
        }
        activity.startActivityForResult(new Intent(ACTION_GRANT).putExtra(EXTRA_EMAIL, account.getEmail())
                .putStringArrayListExtra(EXTRA_SCOPES, uris), requestCode);
    }

    private static void save(Context context, GoogleSignInAccount account) {
        Set<String> scopes = new HashSet<>(account.grantedScopes);
        store(context).edit().putString(EXTRA_EMAIL, account.getEmail()).putStringSet(EXTRA_SCOPES, scopes).apply();
    }
}
