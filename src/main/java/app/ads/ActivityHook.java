/*
 * Callbacks that let a plugged-in object follow an activity's ad lifecycle.
 */
package app.ads;

import android.app.Activity;

public interface ActivityHook {

    void attachActivity(Activity activity);

    void createAds(Activity activity);

    void resumeAds();

    void destroyAds();
}
