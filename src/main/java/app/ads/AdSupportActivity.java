/*
 * Base activity that shows a banner and an interstitial according to a shared static AdState and
 * an optional ActivityHook. Lifecycle callbacks drive the flow. onResume resumes the hook and the
 * banner. onPostResume checks Play services and calls loadAds, which shows the banner, schedules
 * or loads the interstitial and registers a connectivity receiver. onPause removes the receiver
 * and any pending interstitial task. A true state.enabled suppresses every ad path, and the ads
 * menu item survives only when an ad unit id is set.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Observer;

import app.base.MenuIds;
import app.base.StringIds;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syrato.app.BaseActivity;
import com.syrato.widget.AdMobView;
import com.syrato.widget.IdLabel;
import com.syrato.widget.MenuEntry;

import java.util.Calendar;
import java.util.Date;

public abstract class AdSupportActivity extends BaseActivity {

    /**
     * showInterstitial treats a non-null ad as already loaded and never replaces it.
     */
    private static class AdHolder {

        InterstitialTask task;

        InterstitialAd ad;

        AdManager.KeyProvider keyProvider;
    }

    private class InterstitialTask implements Runnable {

        @Override
        public void run() {
            showInterstitial();
        }
    }

    /**
     * Re-shows the banner on each connectivity broadcast unless state.enabled suppresses ads.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == null || !state.enabled) {
                showBanner();
            }
        }
    }

    /**
     * loadBanner applies this, so a freshly loaded banner starts hidden until showBanner makes it
     * visible.
     */
    private static int defaultVisibility = View.GONE;

    private static AdState state;

    private AdHolder holder;

    private ActivityHook activityHook;

    private ConnectivityReceiver connectivityReceiver;

    private Handler handler;

    private int adVisibility = View.VISIBLE;

    private AdMobView adView;

    private String getAdUnitId() {
        return state != null ? state.adUnitId : null;
    }

    /**
     * The stored value is the earliest time for the next check. With the default of 0, the first
     * run always checks. Each check pushes the next one 14 days ahead.
     */
    private void checkPlayServices() {
        SharedPreferences prefs = getSharedPreferences("adsupportactivity",
                MODE_PRIVATE);
        if (!new Date(prefs.getLong("check_google_play_services_time", 0)
                ).after(new Date())) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, 14);

            prefs.edit().putLong("check_google_play_services_time",
                    calendar.getTimeInMillis()).apply();

            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }
    }

    /**
     * The item is removed when the ad unit id is null or empty, which is always the case while
     * state is null.
     */
    private void updateMenuItem(MenuEntry menu) {
        IdLabel item = menu.findItem(MenuIds.ADS);
        if (item != null) {
            String adUnitId = getAdUnitId();
            if (!TextUtils.isEmpty(adUnitId)) {
                menu.setTitle(MenuIds.ADS, getString(StringIds.ADS_MENU_TITLE, adUnitId));
            } else {
                menu.remove(item);
            }
        }
    }

    /**
     * Needs both a loaded adView and no hide request from setBannerVisibility.
     */
    private void showBanner() {
        if (adView != null && adVisibility == View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
            adView.observeLifecycle();
        }
    }

    /**
     * delay is the stored next-show time minus now. For example, a time 5000 ms ahead reposts the
     * same task after 5000 ms, and onPause can cancel it by reference. Once the time has passed,
     * it waits for SDK readiness before creating and loading the ad.
     */
    @SuppressLint("MissingPermission")
    private void showInterstitial() {
        if (holder != null && holder.ad == null) {
            SharedPreferences prefs = getSharedPreferences("adsupportactivity",
                    MODE_PRIVATE);
            long delay = new Date(prefs.getLong("interstitial_ad_next_show_time",
                    0)).getTime() - new Date().getTime();
            if (delay > 0) {
                if (holder.task == null) {
                    holder.task = new InterstitialTask();
                }
                handler.postDelayed(holder.task, delay);
            } else {
                AdManager.getConsentState(this).observe(this, new Observer<Boolean>() {

                    @Override
                    public void onChanged(Boolean ready) {
                        if (ready != null && ready) {
                            holder.ad = new InterstitialAd(AdSupportActivity.this);
                            holder.ad.setAdUnitId(AdManager.resolveKey(AdSupportActivity.this, holder.keyProvider));
                            holder.ad.loadAd(AdManager.buildRequest());
                        }
                    }
                });
            }
        }
    }

    private void initAds() {
        activityHook.attachActivity(this);
    }

    /**
     * Returns early when a hook exists but no state is set, or when ads are suppressed. The
     * receiver is registered once per resume, because onPause unregisters it and clears the field.
     */
    private void loadAds() {
        if (activityHook != null && state == null) {
            return;
        }
        if (state != null && state.enabled) {
            return;
        }

        // banner
        if (adView != null) {
            showBanner();
        }

        // interstitial
        if (holder != null) {
            showInterstitial();
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The ads menu item is consumed here and hands this activity to the hook.
     */
    @Override
    public boolean handleMenuItem(int id) {
        if (id == MenuIds.ADS) {
            initAds();
            return true;
        }
        return super.handleMenuItem(id);
    }

    @Override
    public void onMenuChanged(MenuEntry menu) {
        updateMenuItem(menu);
        super.onMenuChanged(menu);
    }

    /**
     * When ads are suppressed, the view is hidden and not kept. showBanner and onDestroy then
     * leave it alone.
     */
    protected void loadBanner(AdMobView adView, AdSize adSize, AdManager.KeyProvider keyProvider) {
        int visibility;
        if (state == null || !state.enabled) {
            this.adView = adView;
            adView.load(this, adSize, keyProvider);
            visibility = defaultVisibility;
        } else {
            visibility = View.GONE;
        }
        adView.setVisibility(visibility);
    }

    protected void loadDefaultBanner(AdMobView adView, AdManager.KeyProvider keyProvider) {
        loadBanner(adView, AdSize.SMART_BANNER, keyProvider);
    }

    /**
     * Stores the requested visibility so that later showBanner calls honour a hide. When ads are
     * not suppressed, loadBanner must have set adView first.
     */
    protected void setBannerVisibility(int visibility) {
        if (state == null || !state.enabled) {
            adView.setVisibility(visibility);
            adVisibility = visibility;
            if (visibility == View.VISIBLE) {
                showBanner();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityHook != null) {
            activityHook.createAds(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (activityHook != null) {
            activityHook.destroyAds();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Cancels the pending interstitial so it cannot fire while paused. onPostResume reschedules it
     * through loadAds.
     */
    @Override
    protected void onPause() {
        // banner
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (adView != null) {
            adView.pause();
        }

        // interstitial
        if (handler != null && holder != null && holder.task != null) {
            handler.removeCallbacks(holder.task);
        }

        super.onPause();
    }

    /**
     * Runs after onResume on every return to the foreground, so ads are reconsidered each time.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        checkPlayServices();
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (activityHook != null) {
            activityHook.resumeAds();
        }
        if (adView != null) {
            adView.resume();
        }
    }
}
