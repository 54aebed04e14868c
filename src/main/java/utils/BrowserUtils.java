package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserUtils {
    private BrowserUtils() {}

    /** Opens the URL in the browser (or the app that handles it). */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
