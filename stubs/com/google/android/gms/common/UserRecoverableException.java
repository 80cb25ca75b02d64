// Stand-in for Google Play services' UserRecoverableException (play-services-basement): the app
// tests a sync failure's cause against it; nothing here throws it.
package com.google.android.gms.common;

public class UserRecoverableException extends Exception {

    /**
     * Takes no Intent here; the real one is built with a message and an Intent.
     */
    public UserRecoverableException(String message) {
        super(message);
    }
}
