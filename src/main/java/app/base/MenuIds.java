package app.base;

import app.cache.R;

/**
 * Menu entry ids handled by AdSupportActivity.
 */
public final class MenuIds {

    /**
     * The ads entry: retitled with the ad unit id, and answered by starting the ads setup.
     */
    public static final int ADS = R.id.menu_ads;
}
