/*
 * Opens AboutActivity as the drawer does and checks that its WebView loads the bundled about page,
 * then reads that asset to confirm it holds the expected text.
 */
package com.cyronia.amblyopia.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.cyronia.amblyopia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void loadsItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As the drawer's About item starts it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(app, AboutActivity.class)).setup().get();

        // The shadow records the last URL passed to loadUrl, so no page needs to render here.
        String url = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/about/about.html", url);
        try (InputStream page = app.getAssets().open("about/about.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("left eye"));
        }
    }
}
