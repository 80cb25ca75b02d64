// Stand-in for Google Play services' GooglePlayServicesAvailabilityException
// (play-services-auth-base). The Google API client's credential names it in a catch clause;
// availability here always answers success, so nothing throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
