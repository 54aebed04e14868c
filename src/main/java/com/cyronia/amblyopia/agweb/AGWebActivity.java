/*
 * Shows a web view and lays a two-colour bar overlay over every page that finishes loading, built
 * from eight saved integer settings. onCreate reads those settings from a private preferences file
 * into the settings array, wires the web view and loads the start page unless saved web state can
 * be restored. The config fragment calls applySettings, which overwrites the array, saves it and
 * redraws the overlay. addOverlay turns the array into two RGB colours through eyeColor and a
 * script string. onResume and onPause bracket a session whose length and page count
 * saveSessionStats adds to stored totals.
 */
package com.cyronia.amblyopia.agweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.R;

import java.util.Arrays;

import app.howtoplay.BarSizeFragment;
import app.howtoplay.TransitionSizeFragment;
import howtoplay.HowToPlayDialogFragment;
import logging.AnalyticsLogger;
import overlay.OverlayListener;
import util.ColorMath;
import util.FragmentUtils;
import util.RgbColor;
import util.WebViewScripts;

/**
 * Browses web pages with the two-colour bar overlay laid over them. The overlay scripts and the
 * start page come from remote config; the page script reads the settings from
 * window.agwebSettings, which is defined in the same evaluation just before the add script runs.
 */
public class AGWebActivity extends AppCompatActivity
        implements AGWebConfigFragment.OnAGWebConfigFragmentListener, OverlayListener {

    /**
     * Tag under which the how-to-play dialog is added, so showHowToPlay can find one that is
     * already open.
     */
    private static final String howToPlayTag = "AGWebHowToPlayDialogFragment";
    /**
     * Bundle key that keeps the config panel's visibility across recreation.
     */
    private static final String configShownKey = "AGWebConfigPanelShown";

    private WebView webView;
    /**
     * Container the config fragment is placed in; its visibility is what the menu, back key and
     * overlay taps toggle.
     */
    private View configPanel;

    // The current settings, in the order of applySettings; the defaults match AGWebConfigFragment.
    private final int[] settings = {0, 1, 100, 100, 0, 0, 50, 25};
    /**
     * Preference key for each slot of settings, in the same order; onCreate and applySettings
     * index both arrays with one counter, so the two must stay the same length.
     */
    private static final int[] settingKeys = {
            R.string.agweb_config_settings_lefteyecolor_idx,
            R.string.agweb_config_settings_righteyecolor_idx,
            R.string.agweb_config_settings_left_sat,
            R.string.agweb_config_settings_right_sat,
            R.string.agweb_config_settings_left_light,
            R.string.agweb_config_settings_right_light,
            R.string.agweb_config_settings_bar_size,
            R.string.agweb_config_settings_transition_size};

    /**
     * Set in onResume and read in onPause, on the uptime clock, so the span covers one visible
     * stretch.
     */
    private long sessionStartUptimeMillis;
    /**
     * Counts finished page loads since the last saveSessionStats, which adds it to the total and
     * sets it back to 0.
     */
    private long pagesLoaded = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout throws, the toast, log and finish run and onCreate returns
        // before any code that needs the views.
        try {
            setContentView(R.layout.activity_agweb);
        } catch (InflateException e) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logLayoutInflationError(getClass().getSimpleName(), e.toString());
            finish();
            return;
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logSetContentViewError(getClass().getSimpleName(), e.toString());
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE);
        // A slot whose key has never been saved keeps its default from the array initialiser.
        for (int i = 0; i < settings.length; i++) {
            settings[i] = prefs.getInt(getString(settingKeys[i]), settings[i]);
        }

        configPanel = findViewById(R.id.AGWebConfigFragmentLocation);
        webView = findViewById(R.id.agWebView);
        // The overlay scripts and the tap bridge both need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // The overlay script calls this bridge when the overlay is tapped.
        webView.addJavascriptInterface(new OverlayClickInterface(this), "Android");
        // Links open in this web view; every finished page gets the overlay.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load is counted for the session stats and gets the overlay with
                // the current settings array.
                pagesLoaded++;
                addOverlay();
            }
        });

        // On recreation the fragment manager brings the config fragment back itself, so only the
        // panel's visibility is restored here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.AGWebConfigFragmentLocation, new AGWebConfigFragment())
                    .commit();
        } else {
            configPanel.setVisibility(savedInstanceState.getBoolean(configShownKey) ? View.VISIBLE : View.GONE);
        }

        // restoreState returns null when it cannot restore; in that case, as on a fresh start, the
        // application's home page is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(((AmblyopiaApplication) getApplication()).getInitialHomePage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_agweb, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_agweb_settings) {
            configPanel.setVisibility(configPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        } else if (id == R.id.action_agweb_howtoplay) {
            showHowToPlay();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first, then steps back through the page history, and leaves
        // the screen only when neither applies.
        if (configPanel.getVisibility() == View.VISIBLE) {
            configPanel.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionStartUptimeMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stats are saved on every pause, so each resume-to-pause span is counted once.
        saveSessionStats();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the page history through restoreState.
        webView.saveState(outState);
        outState.putBoolean(configShownKey, configPanel.getVisibility() == View.VISIBLE);
    }

    /**
     * Saves the panel's settings and redraws the overlay with them.
     */
    @Override
    public void applySettings(int leftColorIdx, int rightColorIdx,
                              int leftSaturation, int rightSaturation,
                              int leftLightness, int rightLightness,
                              int barSize, int transitionSize) {
        // Same slot order as settings and settingKeys.
        int[] values = {leftColorIdx, rightColorIdx, leftSaturation, rightSaturation,
                leftLightness, rightLightness, barSize, transitionSize};

        SharedPreferences.Editor editor = getSharedPreferences(
                getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE).edit();
        for (int i = 0; i < values.length; i++) {
            settings[i] = values[i];
            editor.putInt(getString(settingKeys[i]), values[i]);
        }
        // apply writes to disk in the background; the in-memory settings array is already up to
        // date.
        editor.apply();

        WebViewScripts.evaluate(webView, ((AmblyopiaApplication) getApplication()).getOverlayRemoveJs());
        // The new overlay is built from the settings array just overwritten above.
        addOverlay();
    }

    /**
     * A tap on the page closes the config panel.
     */
    @Override
    public void onOverlayClicked() {
        configPanel.setVisibility(View.GONE);
    }

    private void addOverlay() {
        // Slots 0 and 1 are the colour indexes, 2 and 3 the saturations, 4 and 5 the lightnesses,
        // for the left and the right eye.
        RgbColor left = eyeColor(settings[0], settings[2], settings[4]);
        RgbColor right = eyeColor(settings[1], settings[3], settings[5]);

        // With the default bar and transition sizes the string ends
        // "barSize:50,transitionSize:25};".
        String settingsJs = "window.agwebSettings={leftColor:'rgb(" + left.toJsString()
                + ")',rightColor:'rgb(" + right.toJsString()
                + ")',barSize:" + settings[6] + ",transitionSize:" + settings[7] + "};";

        WebViewScripts.evaluate(webView, settingsJs + ((AmblyopiaApplication) getApplication()).getOverlayAddJs());
    }

    /**
     * The channels of the named colour take the saturation, the others the lightness: Red at
     * saturation 100 and lightness 0 is (255,0,0), at lightness 50 (255,128,128).
     */
    private RgbColor eyeColor(int colorIdx, int saturation, int lightness) {
        // colorIdx indexes the colour values array directly; a name that matches no case below
        // takes the default branch.
        String name = getResources().getStringArray(R.array.shared_color_config_colors_array_values)[colorIdx];
        int s = ColorMath.percentToIntRange(saturation, 0, 255);
        int l = ColorMath.percentToIntRange(lightness, 0, 255);

        switch (name) {
            case "Green":
                return new RgbColor(l, s, l);
            case "Blue":
                return new RgbColor(l, l, s);
            case "Cyan":
                return new RgbColor(l, s, s);
            case "Magenta":
                return new RgbColor(s, l, s);
            case "Yellow":
                return new RgbColor(s, s, l);
            default:
                // Red and any other name: red carries the saturation, green and blue the
                // lightness.
                return new RgbColor(s, l, l);
        }
    }

    private void showHowToPlay() {
        FragmentManager fm = getSupportFragmentManager();
        HowToPlayDialogFragment dialog = (HowToPlayDialogFragment) fm.findFragmentByTag(howToPlayTag);

        // An open dialog is left as it is rather than stacking a second one.
        if (FragmentUtils.isShowing(dialog)) {
            return;
        }

        dialog = new HowToPlayDialogFragment();
        dialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
        // The two pages explain the bar size and transition size settings.
        dialog.setPages(Arrays.asList(BarSizeFragment.class, TransitionSizeFragment.class));
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
        dialog.show(fm, howToPlayTag);
    }

    /**
     * Adds the time since onResume and the pages loaded since the last save to the stats.
     */
    private void saveSessionStats() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Uptime, so a clock set back can't make the span negative.
        long timePlayedMillis = SystemClock.uptimeMillis() - sessionStartUptimeMillis;
        editor.putLong(getString(R.string.agweb_stat_last_session_time_played_millis), timePlayedMillis);
        long total = prefs.getLong(getString(R.string.agweb_stat_time_played_millis), 0);
        // The session span goes both into the last-session value and, added on, into the running
        // total.
        editor.putLong(getString(R.string.agweb_stat_time_played_millis), total + timePlayedMillis);

        long totalPages = prefs.getLong(getString(R.string.agweb_stat_total_pages_loaded), 0);
        editor.putLong(getString(R.string.agweb_stat_total_pages_loaded), totalPages + pagesLoaded);
        // Wall-clock time, unlike the uptime span above, because it is stored as a moment since
        // the epoch.
        editor.putLong(getString(R.string.agweb_stat_time_last_played_millis_since_epoch), System.currentTimeMillis());
        // commit writes synchronously, unlike the apply in applySettings.
        editor.commit();

        AnalyticsLogger.logAgWebFinished(timePlayedMillis, pagesLoaded);
        // Reset so the next save adds only loads made after this one.
        pagesLoaded = 0;
    }
}
