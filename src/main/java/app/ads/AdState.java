package app.ads;

/**
 * Shared ad settings. A true enabled value suppresses banner and interstitial loading.
 */
public class AdState {

    public String adUnitId;

    public boolean enabled;
}
