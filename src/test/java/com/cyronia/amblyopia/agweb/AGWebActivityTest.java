/*
 * Exercises the web screen that lays an overlay, built from the stored eye colors, bar size and
 * transition size, over loaded pages. It covers the start page, the settings and overlay scripts
 * injected after each page finishes, saved config changes, closing the panel through the page's
 * JavaScript bridge, the how-to-play pages, and the stats written on pause. RecordingWebView is
 * installed as the WebView shadow so every evaluated script can be read in order. setUp installs a
 * current WebView package so that open() passes the same checks the home tile makes, and loaded()
 * signals page finishes by calling the WebViewClient directly.
 */
package com.cyronia.amblyopia.agweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;


import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.agweb.onboarding.BarsTileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import app.howtoplay.BarSizeFragment;
import howtoplay.HowToPlayDialogFragment;

import util.WebViewScripts;

import java.util.List;

import testhost.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AGWebActivityTest {

    private AmblyopiaApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (AmblyopiaApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE);
        // open() asserts a WebView version of 59 or more, so a current WebView package is set
        // before every test.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.6099.210";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Opens the screen as the home tile does: only with WebView 59+ and both overlay scripts set. */
    private ActivityController<AGWebActivity> open() {
        assertTrue(WebViewScripts.getWebViewVersion() >= 59);
        // The add and remove scripts come from the application, and both must be non-empty for the
        // screen to be opened as the home tile would open it.
        assertTrue(!app.getOverlayAddJs().isEmpty() && !app.getOverlayRemoveJs().isEmpty());
        return Robolectric.buildActivity(AGWebActivity.class, new Intent(app, AGWebActivity.class)).setup();
    }

    private static WebView webView(AGWebActivity activity) {
        return activity.findViewById(R.id.agWebView);
    }

    /** The page reports it has loaded. */
    private static void loaded(WebView webView) {
        // Calls onPageFinished with the last loaded URL, as the WebView would when a load
        // completes; each call counts as one loaded page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startPageLoadsAndLoadedPageGetsOverlayWithSavedSettings() {
        // Left eye Blue at lightness 50: the blue channel takes the saturation, the others the lightness.
        prefs.edit().putInt(app.getString(R.string.agweb_config_settings_lefteyecolor_idx), 2)
                .putInt(app.getString(R.string.agweb_config_settings_left_light), 50)
                .putInt(app.getString(R.string.agweb_config_settings_bar_size), 80).commit();
        WebView webView = webView(open().get());

        assertEquals("file:///android_asset/agweb/home.html", shadowOf(webView).getLastLoadedUrl());

        loaded(webView);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Lightness 50 is 50% of 255 = 127.5, rounded to 128 for red and green, with blue at 255.
        // The right eye keeps its unstored default rgb(0,255,0) and the transition size its
        // default 25, while the stored bar size 80 is used.
        assertTrue(js, js.startsWith("window.agwebSettings={leftColor:'rgb(128,128,255)',rightColor:'rgb(0,255,0)',barSize:80,transitionSize:25};"));
        // The settings assignment opens the same script, ahead of the overlay code.
        assertTrue(js.endsWith(app.getOverlayAddJs()));
    }

    @Test
    public void configChangeIsSavedAndRedrawsOverlay() {
        AGWebActivity activity = open().get();
        // The settings menu item shows the config panel.
        shadowOf(activity).clickMenuItem(R.id.action_agweb_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AGWebConfigFragmentLocation).getVisibility());

        ((SeekBar) activity.findViewById(R.id.TransitionSizeSeekBar)).setProgress(40);

        // Moving the seek bar saves the new transition size at once, with no separate save step.
        assertEquals(40, prefs.getInt(app.getString(R.string.agweb_config_settings_transition_size), 0));
        List<String> scripts = ((RecordingWebView) Shadow.extract(webView(activity))).scripts;
        // The last two scripts are the removal of the old overlay, then the new settings with the
        // add script. barSize 50 is the default, since nothing was stored.
        String js = scripts.get(scripts.size() - 1);
        assertTrue(js, js.contains("barSize:50,transitionSize:40};") && js.endsWith(app.getOverlayAddJs()));
        // The old overlay is removed first
        assertEquals(app.getOverlayRemoveJs(), scripts.get(scripts.size() - 2));
    }

    @Test
    public void overlayTapThroughBridgeClosesConfigPanel() {
        AGWebActivity activity = open().get();
        shadowOf(activity).clickMenuItem(R.id.action_agweb_settings);

        ((OverlayClickInterface) shadowOf(webView(activity)).getJavascriptInterface("Android")).onOverlayClicked();
        // Running the posted main-thread work lets the panel close before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.AGWebConfigFragmentLocation).getVisibility());
    }

    @Test
    public void howToPlayPagesTheTwoBarPages() {
        AGWebActivity activity = open().get();
        shadowOf(activity).clickMenuItem(R.id.action_agweb_howtoplay);
        shadowOf(Looper.getMainLooper()).idle();

        HowToPlayDialogFragment dialog = (HowToPlayDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AGWebHowToPlayDialogFragment");
        // There is one dot per page, so two dots mean two pages.
        assertEquals(2, ((ViewGroup) dialog.requireView().findViewById(R.id.howtoplay_dots)).getChildCount());
        assertTrue(dialog.getChildFragmentManager().getFragments().get(0) instanceof BarSizeFragment);

        // Closed within the pages' 2 s wait, neither pulse starts on the views left behind.
        BarsTileView bars = dialog.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.BarsOverlay);
        BarsTileView transition = dialog.getChildFragmentManager().getFragments().get(1).requireView().findViewById(R.id.BarsOverlay);
        int barSize = bars.getXBarSize();
        dialog.dismiss();
        // Four seconds of looper time passes the 2 s wait, and the dismissed dialog's pages must
        // leave both views' sizes as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(barSize, bars.getXBarSize());
        assertEquals(0, transition.getXTransitionSize());
    }

    @Test
    public void leavingAddsSessionAndPagesToStats() {
        // Starting from 1000 ms played and 5 pages, the two finished loads below bring the page
        // count to 7.
        prefs.edit().putLong(app.getString(R.string.agweb_stat_time_played_millis), 1000)
                .putLong(app.getString(R.string.agweb_stat_total_pages_loaded), 5).commit();
        ActivityController<AGWebActivity> controller = open();
        WebView webView = webView(controller.get());
        loaded(webView);
        loaded(webView);

        // Advancing the looper 60 s moves the clock. The session measured at pause is therefore 60
        // s plus the little real time spent, hence the check below 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long before = System.currentTimeMillis();
        // Pausing is what writes the session, the total time, the page count and the last-played
        // time.
        controller.pause();

        long session = prefs.getLong(app.getString(R.string.agweb_stat_last_session_time_played_millis), 0);
        assertTrue(session >= 60000 && session < 61000);
        assertEquals(1000 + session, prefs.getLong(app.getString(R.string.agweb_stat_time_played_millis), 0));
        assertEquals(7, prefs.getLong(app.getString(R.string.agweb_stat_total_pages_loaded), 0));
        // The last-played stamp is taken at or after the moment the pause began.
        assertTrue(prefs.getLong(app.getString(R.string.agweb_stat_time_last_played_millis_since_epoch), 0) >= before);
    }
}
