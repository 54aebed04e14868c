/*
 * WebView helpers: evaluate runs a script and discards its result, and getWebViewVersion parses
 * the leading number of the installed WebView package's version name.
 */
package util;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

public final class WebViewScripts {
    private WebViewScripts() {}

    public static void evaluate(WebView webView, String js) {
        webView.evaluateJavascript(js, null);
    }

    /** Major version of the current WebView package, or -1 when unknown or absent. */
    public static int getWebViewVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return -1; // getCurrentWebViewPackage needs API 26
        }
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info == null || info.versionName == null) {
                return -1;
            }
            String version = info.versionName;
            int dot = version.indexOf('.');
            // Keeps the text before the first dot, so a name like 5.1 gives 5 and a name with no
            // dot is parsed whole; a non-numeric start throws NumberFormatException, which is
            // caught below as -1.
            return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
