/*
 * A layout holding one Google Mobile Ads banner, created by load and requested only when the
 * consent state observed through AdManager is true. load must run before resume, pause, destroy or
 * observeLifecycle, since those all use the AdView it creates. observeLifecycle also needs the
 * activity given to load to still be reachable.
 */
package com.syrato.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.lang.ref.WeakReference;

import app.ads.AdManager;
import app.cache.check.Preconditions;

public class AdMobView extends LinearLayout {

    /**
     * Held weakly, so this view does not keep the activity alive; if the activity has been
     * collected, observeLifecycle does nothing.
     */
    private WeakReference<LifecycleOwner> lifecycleOwner;
    private AdView adView;

    public AdMobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("MissingPermission")
    private void loadAd() {
        // Recognized failure patterns return quietly; anything else is wrapped in cause and
        // reported at the end.
        final RuntimeException cause;
        try {
            adView.loadAd(AdManager.buildRequest());
            return;

        } catch (NullPointerException e) {
            cause = new RuntimeException("Unknown root cause", e);

        } catch (ExceptionInInitializerError e) {
            cause = new RuntimeException("Unknown root cause", e);

        } catch (AndroidRuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null) t = t.getCause();

            // Two recognized root causes end the attempt silently with no ad: this package lookup
            // and the native library of the wrong architecture below.
            if (t instanceof PackageManager.NameNotFoundException &&
                    "com.google.android.webview".equals(t.getMessage())) {
                // WebView not installed
                return;

            } else if (t instanceof UnsatisfiedLinkError &&
                    "dlopen failed: \"/data/app/com.google.android.webview-1/lib/arm/libwebviewchromium.so\" is 32-bit instead of 64-bit".equals(
                            t.getMessage())) {
                return;
            }

            cause = new RuntimeException("Unknown root cause", e);
        }
        // With a constant false condition, every unrecognized failure reaches
        // Preconditions.requireTrueOrThrow together with its wrapped cause.
        Preconditions.requireTrueOrThrow(false, cause);
    }

    public void load(FragmentActivity activity, AdSize adSize, AdManager.KeyProvider adKeyRes) {

        lifecycleOwner = new WeakReference<>(activity);
        adView = new AdView(activity);
        adView.setAdUnitId(AdManager.resolveKey(activity, adKeyRes));
        adView.setAdSize(adSize);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(adView, params);

        adView.setAdListener(new AdListener() {
            // Set once any ad has loaded, so a later failure does not hide a banner that was
            // already shown.
            boolean adLoaded;

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // The view is hidden only for error code 2, and only when no ad has loaded yet.
                if (error.getCode() == 2 && !adLoaded) setVisibility(GONE);
            }
        });
    }

    public void resume() {
        adView.resume();
    }

    public void pause() {
        adView.pause();
    }

    public void destroy() {
        adView.destroy();
    }

    public void observeLifecycle() {
        final LifecycleOwner owner = lifecycleOwner.get();
        if (owner == null) return;

        AdManager.getConsentState(getContext()).observe(owner, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean personalized) {
                // A null or false consent value skips the request. Each true value the observed
                // data delivers starts a new load.
                if (personalized != null && personalized) {
                    loadAd();
                }
            }
        });
    }

}
