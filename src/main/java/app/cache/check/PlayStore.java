/*
 * Builds store links, both as market URIs for a store app and as http web pages, and opens them.
 * openUri tries the market URI first. When no activity handles it, openUri converts it with
 * toWebUri and tries the web form, giving up quietly if that also fails.
 */
package app.cache.check;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlayStore {

    public static Uri marketDetailsUri(String packageName) {
        return marketBuilder().authority("details").appendQueryParameter("id", packageName).build();
    }

    public static Uri webDetailsUri(String packageName) {
        return webBuilder().appendPath("apps").appendPath("details").appendQueryParameter("id", packageName).build();
    }

    private static Uri.Builder marketBuilder() {
        return new Uri.Builder().scheme("market");
    }

    public static Uri marketSearchUri(String query) {
        // The query is set already encoded, so the "pub:" prefix stays literal; "Acme Apps" yields
        // q=pub:Acme%20Apps.
        return marketBuilder().authority("search").encodedQuery("q=pub:" + Uri.encode(query)).build();
    }

    private static Uri.Builder webBuilder() {
        return new Uri.Builder().scheme("http").authority("play.google.com").path("store");
    }

    /**
     * Maps the market authority to a web path: "search" becomes store/search and anything else
     * becomes store/apps/details, keeping the query and fragment. A URI without an authority fails
     * requireNonNull.
     */
    static Uri toWebUri(Uri marketUri) {
        Uri.Builder builder = webBuilder();
        String authority = Preconditions.requireNonNull(marketUri.getAuthority());
        if (authority.equals("search"))
            builder.appendPath("search");
        else
            builder.appendPath("apps").appendPath("details");
        return builder.encodedQuery(marketUri.getEncodedQuery()).encodedFragment(marketUri.getEncodedFragment()).build();
    }

    public static void openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, toWebUri(uri)));
            } catch (ActivityNotFoundException ex2) {
                // nothing can open the store page
            }
        }
    }
}
