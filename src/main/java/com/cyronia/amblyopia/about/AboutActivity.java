/*
 * Shows the app's About page from a bundled HTML asset in a WebView under a toolbar with an up
 * button. If the layout cannot be set, the activity shows a toast, logs the error through
 * AnalyticsLogger and closes.
 */
package com.cyronia.amblyopia.about;

import android.os.Bundle;
import android.view.InflateException;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyronia.amblyopia.R;

import logging.AnalyticsLogger;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflation and other setContentView failures are logged under different events, but both
        // end the same way.
        try {
            this.setContentView(R.layout.activity_about);
        } catch (InflateException exception) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logLayoutInflationError(this.getClass().getSimpleName(), exception.toString());
            this.finish();
            // Returning stops the toolbar and WebView lookups, which would fail because no layout
            // was set.
            return;
        } catch (Exception exception) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logSetContentViewError(this.getClass().getSimpleName(), exception.toString());
            this.finish();
            return;
        }

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView aboutPage = this.findViewById(R.id.webView);

        // Set the load location to the local HTML asset file.
        aboutPage.loadUrl("file:///android_asset/about/about.html");
    }
}
