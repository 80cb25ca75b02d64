/*
 * Gives callers one way to let go of a ContentProviderClient on any platform level, choosing the
 * method at run time.
 */
package app.cache.check;

import android.content.ContentProviderClient;
import android.os.Build;

public final class ProviderClients {

    private ProviderClients() {
    }

    /**
     * close() replaces release() from API 24 on.
     */
    @SuppressWarnings("deprecation")
    public static void release(ContentProviderClient client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            client.close();
        } else {
            // Only release() exists below API 24.
            client.release();
        }
    }
}
