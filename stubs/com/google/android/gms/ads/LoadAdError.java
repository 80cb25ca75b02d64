// Stand-in for the Google Mobile Ads SDK's LoadAdError (play-services-ads). The stand-in banner
// always loads, so nothing makes one.
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
