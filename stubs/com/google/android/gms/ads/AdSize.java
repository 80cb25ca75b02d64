// Stand-in for the Google Mobile Ads SDK's AdSize (play-services-ads): a banner's size in dp,
// a width of -1 meaning the full width.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Fixed 50 dp here; the SDK's smart banner height depends on the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
