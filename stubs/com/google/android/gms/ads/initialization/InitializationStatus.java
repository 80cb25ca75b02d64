// Stand-in for the Google Mobile Ads SDK's InitializationStatus (play-services-ads); the app reads
// nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
