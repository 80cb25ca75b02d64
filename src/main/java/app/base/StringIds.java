package app.base;

import app.cache.R;

/**
 * Strings used by AdSupportActivity.
 */
public final class StringIds {

    /**
     * Title of the ads menu entry; %s is the ad unit id.
     */
    public static final int ADS_MENU_TITLE = R.string.ads_menu_title;
}
