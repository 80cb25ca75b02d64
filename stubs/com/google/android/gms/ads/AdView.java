// Stand-in for the Google Mobile Ads SDK's AdView (play-services-ads). Ads are not fetched here:
// the banner is a plain placeholder, the word "Ad" on a solid background in the banner's size,
// and every load reports a loaded ad to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Google's AdView throws if the size is set twice; this one resizes.
     */
    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinHeight((int) (adSize.height * density));
        setMinWidth(adSize.width < 0 ? getResources().getDisplayMetrics().widthPixels : (int) (adSize.width * density));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
