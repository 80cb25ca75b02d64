// Stand-in for the Google Mobile Ads SDK's InterstitialAd (play-services-ads 19). Ads are not
// fetched here, and the app never shows an interstitial, so a load does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }
}
