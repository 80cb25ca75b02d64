// Stand-in for Google Play services' GoogleAuthException (play-services-auth-base): an account or
// token that can't be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
