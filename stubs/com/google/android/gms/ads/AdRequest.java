// Stand-in for the Google Mobile Ads SDK's AdRequest and its Builder (play-services-ads). Ad
// services are not rebuilt here: a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
