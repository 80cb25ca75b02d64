/*
 * Holds the shared Mobile Ads readiness flag, plus helpers that build ad requests and derive an ad
 * unit string from byte arrays supplied by a KeyProvider. getConsentState must run first: on its
 * first call it sets the test devices, starts SDK initialization and switches the flag to true
 * once initialization completes. Only after that does the readiness check in buildRequest pass.
 * resolveKey combines its byte inputs through xor, which pads a shorter key with padKey.
 */
package app.ads;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cache.check.Preconditions;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    public interface KeyProvider {

        byte[] getPrimaryKey(Context context);

        byte[] getSecondaryKey(Context context);
    }

    /**
     * Static and shared by every caller. It stays null until the first getConsentState call
     * creates it.
     */
    private static MutableLiveData<Boolean> consentState;

    /**
     * Returns false both before the LiveData exists and while its value is still false.
     */
    private static boolean isReady() {
        if (consentState == null) {
            return false;
        }
        Boolean ready = consentState.getValue();
        return ready != null && ready;
    }

    /**
     * Pairs bytes from the end, so the output comes out reversed. For bytes {a,b} and key
     * {k0,k1,k2}, result is {k2^b, k1^a}. A key longer than bytes contributes only its trailing
     * bytes.
     */
    public static byte[] xor(byte[] key, byte[] bytes) {
        if (key.length < bytes.length) {
            key = padKey(key, bytes.length);
        }

        // xor
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (key[key.length - i - 1] ^ bytes[bytes.length - i - 1]);
        }
        return result;
    }

    /**
     * Passes the readiness flag to Preconditions.requireTrue. In AdSupportActivity this is only
     * reached from an observer after the flag reads true.
     */
    public static AdRequest buildRequest() {
        Preconditions.requireTrue(isReady());
        return new AdRequest.Builder().build();
    }

    /**
     * Builds a class name from the secondary key and loads it. If no such class exists, it returns
     * an empty string. Otherwise it xors the primary key in turn with two constants and the
     * package name. getBytes and new String use the platform default charset.
     */
    public static String resolveKey(Context context, KeyProvider keyProvider) {
        try {
            String A = "FB43621A93E17623EB933B91B9C0303F" + context.getPackageName();
            byte[] checkId = keyProvider.getSecondaryKey(context);
            byte[] checkClassName = xor(A.getBytes(), checkId);

            // the decoded class must exist, otherwise no key is returned
            Class.forName(new String(checkClassName));

            byte[] keyc = keyProvider.getPrimaryKey(context);

            byte[] keyf = xor("FB43621A93E17623EB933B91B9C0303F".getBytes(), keyc);

            byte[] key = keyf;
            byte[] mask = "E9488671F93FF886B735A13B627B91D5".getBytes();
            key = xor(mask, key);

            byte[] f2 = context.getPackageName().getBytes();
            key = xor(f2, key);
            return new String(key);
        } catch (ClassNotFoundException e) {
            return "";
        }
    }

    /**
     * Requires key.length <= len, or arraycopy throws. Each added position holds its own index:
     * key {k0,k1} padded to 4 gives {k0,k1,2,3}.
     */
    private static byte[] padKey(byte[] key, int len) {
        byte[] newKey = new byte[len];
        System.arraycopy(key, 0, newKey, 0, key.length);
        for (int i = key.length; i < newKey.length; i++) {
            newKey[i] = (byte) i;
        }
        return newKey;
    }

    private static List<String> testDeviceIds() {
        List<String> list = new ArrayList<>();
        list.add("B3EEABB8EE11C2BE770B684D95219ECB");
        list.add("E9488671F93FF886B735A13B627B91D5");
        list.add("52169CE49EF2A9BADC075D7B88FA8AD8");
        list.add("4D02DE36E997C3629FBAB391281463F1");
        list.add("70F5F336ABF6E95C324485E7250F18A2");
        list.add("F8F288EE8CFEEFC2DE1B4E728B2DF386");
        list.add("AFDF5EBD642CE923EF41259EF7439B73");
        list.add("6AEF209303A57DD7D24EEDCE47CABCB9");
        list.add("A61C838FB3EFF854DB1B0218E15A9785");
        list.add("651C4F3A1F813EBA509D3224E5E38369");
        list.add("76EB1D09DAD49E73544AF3C05C86C90D");
        list.add("5BB00B5B41DE9F76FEF0BA666D637DA5");
        list.add("184239619E472CDC69B9D51F3A580C6A");
        return list;
    }

    /**
     * The context is used only on the first call; later calls return the same instance. The test
     * device list is set before initialize so that it applies to the SDK's first requests.
     * postValue lets the completion callback run on any thread.
     */
    public static LiveData<Boolean> getConsentState(Context context) {
        if (consentState == null) {
            consentState = new MutableLiveData<>(false);

            com.google.android.gms.ads.RequestConfiguration.Builder configuration = new com.google.android.gms.ads.RequestConfiguration.Builder();
            configuration.setTestDeviceIds(testDeviceIds());
            MobileAds.setRequestConfiguration(configuration.build());
            MobileAds.initialize(context.getApplicationContext(), new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus status) {
                    consentState.postValue(true);
                }
            });
        }
        return consentState;
    }
}
