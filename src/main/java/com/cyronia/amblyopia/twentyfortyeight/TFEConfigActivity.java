/*
 * Configuration screen that builds a left and a right colour from a hue spinner and four seek
 * bars, previews them in a WebView and stores them in preferences. onCreate finds the views,
 * restores the saved control positions with loadSettings and only then attaches the listeners.
 * Each spinner selection or bar change runs applyColorSelection, which derives RGB values from the
 * current controls and hands them to sendColorsToWebView. That method calls the page's setColors
 * and then saveSettings. The controls and the preference file named by tfe_preference_file_key are
 * the shared state, and onPause reads the stored colours back to log them.
 */
package com.cyronia.amblyopia.twentyfortyeight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyronia.amblyopia.R;

import logging.AnalyticsLogger;
import util.Assertions;
import util.ColorMath;
import util.RgbColor;

public class TFEConfigActivity  extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * JavaScript is enabled in onCreate so the javascript: URLs built in sendColorsToWebView can
     * run on this page.
     */
    WebView webView;
    Spinner colorSpinner = null;
    /**
     * In both arrays, index 0 is the left side and index 1 the right. They are filled in onCreate
     * and read on every recompute and save.
     */
    SeekBar[] saturationBars = new SeekBar[2];
    SeekBar[] lightnessBars = new SeekBar[2];

    /**
     * Restores control positions, not RGB values. Absent keys fall back to spinner index 0, left
     * saturation and lightness 90 and 11, and right saturation and lightness 70 and 24. It
     * dereferences the views, so it must run after onCreate has found them.
     */
    private void loadSettings() {
        SharedPreferences settings
                = getSharedPreferences(getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        int savedColorSpinnerIdx = settings.getInt(getString(R.string.tfe_config_settings_lefteyecolor_idx), 0);
        int savedLeftSaturation = settings.getInt(getString(R.string.tfe_config_settings_left_sat), 90);
        int savedLeftLightness = settings.getInt(getString(R.string.tfe_config_settings_left_light), 11);
        int savedRightSaturation = settings.getInt(getString(R.string.tfe_config_settings_right_sat), 70);
        int savedRightLightness = settings.getInt(getString(R.string.tfe_config_settings_right_light), 24);
        colorSpinner.setSelection(savedColorSpinnerIdx);
        // The seek bar listeners are not attached yet, so these setProgress calls do not trigger
        // applyColorSelection.
        saturationBars[0].setProgress(savedLeftSaturation);
        saturationBars[1].setProgress(savedRightSaturation);
        lightnessBars[0].setProgress(savedLeftLightness);
        lightnessBars[1].setProgress(savedRightLightness);
    }

    /**
     * Rebuilds both colours from the current control positions and pushes them out. It runs on
     * every spinner selection and every progress change, so each drag step also rewrites the
     * preferences.
     */
    private void applyColorSelection() {
        // The position indexes the values array, while the spinner is filled from
        // shared_color_config_colors_array, so the two arrays must list the hues in the same order
        // and length.
        int selectedColorSpinnerIdx = colorSpinner.getSelectedItemPosition();
        String colorName = getResources().getStringArray(
                R.array.shared_color_config_colors_array_values)[selectedColorSpinnerIdx];
        RgbColor leftColor;

        // These fixed grey levels become the left background (240) and the right foreground (60),
        // whatever the sliders say.
        int light = 240;
        int dark = 60;

        float leftSaturation = ColorMath.percentToRange(saturationBars[0].getProgress(), 0.4f, 1.0f);
        // The upper bound follows leftSaturation. At its lowest, 0.4, the bound is 0.28, still above the
        // 0.2 lower bound, so the range never inverts. If percentToRange stays within its bounds, the
        // weak channels are at most 70% of the strong one.
        float leftLightness = ColorMath.percentToRange(lightnessBars[0].getProgress(), 0.2f, leftSaturation * 0.7f);
        // Example: a saturation of 1.0 gives 255 and 0.4 gives 102.
        int leftStrong = Math.round(leftSaturation * 255f);
        // This truncates rather than rounds. With leftSaturation 1.0, leftStrong is 255, and a factor of 0.7
        // gives 178.5, which is stored as 178.
        int leftWeak = (int)(leftStrong * leftLightness);
        // The right side repeats the left computation with saturationBars[1] and lightnessBars[1],
        // so the two sides share a hue but can differ in strength.
        float rightSaturation = ColorMath.percentToRange(saturationBars[1].getProgress(), 0.4f, 1.0f);
        float rightLightness = ColorMath.percentToRange(lightnessBars[1].getProgress(), 0.2f, rightSaturation * 0.7f);
        int rightStrong = Math.round(rightSaturation * 255f);
        int rightWeak = (int)(rightStrong * rightLightness);
        RgbColor rightColor;
        RgbColor contrastColor = new RgbColor(light, light, light);
        RgbColor background = new RgbColor(dark, dark, dark);

        // The strong value goes into the channels that make up the chosen hue and the weak value
        // into the rest, so Magenta is (strong, weak, strong).
        switch (colorName) {
            case "Magenta":
                leftColor = new RgbColor(leftStrong, leftWeak, leftStrong);
                rightColor = new RgbColor(rightStrong, rightWeak, rightStrong);
                break;
            case "Yellow":
                leftColor = new RgbColor(leftStrong, leftStrong, leftWeak);
                rightColor = new RgbColor(rightStrong, rightStrong, rightWeak);
                break;
            case "Red":
                leftColor = new RgbColor(leftStrong, leftWeak, leftWeak);
                rightColor = new RgbColor(rightStrong, rightWeak, rightWeak);
                break;
            case "Green":
                leftColor = new RgbColor(leftWeak, leftStrong, leftWeak);
                rightColor = new RgbColor(rightWeak, rightStrong, rightWeak);
                break;
            // With a strong value of 255 and a lightness factor of 0.2, weak is 51 and Cyan comes
            // out as (51, 255, 255).
            case "Cyan":
                leftColor = new RgbColor(leftWeak, leftStrong, leftStrong);
                rightColor = new RgbColor(rightWeak, rightStrong, rightStrong);
                break;
            case "Blue":
                leftColor = new RgbColor(leftWeak, leftWeak, leftStrong);
                rightColor = new RgbColor(rightWeak, rightWeak, rightStrong);
                break;
            default:
                Assertions.fail();
                rightColor = null;
                leftColor = null;
                break;
        }

        // background fills the right foreground slot and rightColor the right background slot.
        sendColorsToWebView(leftColor, contrastColor, background, rightColor);
    }

    /**
     * Stores two things: the twelve derived channel values, which onPause reads back, and the raw
     * control positions, which loadSettings restores. The derived values are never read back into
     * the controls.
     */
    private void saveSettings(
            RgbColor leftForeground,
            RgbColor leftBackground,
            RgbColor rightForeground,
            RgbColor rightBackground) {
        SharedPreferences settings =
            getSharedPreferences(getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(getString(R.string.tfe_settings_colorleft_r), leftForeground.red);
        editor.putInt(getString(R.string.tfe_settings_colorleft_g), leftForeground.green);
        editor.putInt(getString(R.string.tfe_settings_colorleft_b), leftForeground.blue);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_r), leftBackground.red);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_g), leftBackground.green);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_b), leftBackground.blue);
        editor.putInt(getString(R.string.tfe_settings_colorright_r), rightForeground.red);
        editor.putInt(getString(R.string.tfe_settings_colorright_g), rightForeground.green);
        editor.putInt(getString(R.string.tfe_settings_colorright_b), rightForeground.blue);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_r), rightBackground.red);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_g), rightBackground.green);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_b), rightBackground.blue);

        editor.putInt(getString(R.string.tfe_config_settings_lefteyecolor_idx), colorSpinner.getSelectedItemPosition());
        editor.putInt(getString(R.string.tfe_config_settings_left_sat), saturationBars[0].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_left_light), lightnessBars[0].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_right_sat), saturationBars[1].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_right_light), lightnessBars[1].getProgress());

        // commit writes the preferences before returning, unlike apply.
        editor.commit();
    }

    /**
     * Sends twelve integers to setColors in this order: left foreground RGB, left background RGB,
     * right foreground RGB, right background RGB. It then saves the same four colours. Example:
     * Red with strong 255 and weak 51 sends 255,51,51,240,240,240,60,60,60 followed by the right
     * colour.
     */
    private void sendColorsToWebView(RgbColor leftForeground, RgbColor leftBackground, RgbColor rightForeground, RgbColor rightBackground) {
        int rl = leftForeground.red;
        int gl = leftForeground.green;
        int bl = leftForeground.blue;
        int rcl = leftBackground.red;
        int gcl = leftBackground.green;
        int bcl = leftBackground.blue;

        int rr = rightForeground.red;
        int gr = rightForeground.green;
        int br = rightForeground.blue;
        int rcr = rightBackground.red;
        int gcr = rightBackground.green;
        int bcr = rightBackground.blue;

        // Only int values are joined into the script, so the text between the parentheses is
        // digits and commas.
        webView.loadUrl("javascript:setColors(" + rl + "," + gl + "," + bl + ","
                + rcl + "," + gcl + "," + bcl + ","
                + rr + "," + gr + "," + br + ","
                + rcr + "," + gcr + "," + bcr + ");");

        // Every call saves, so the preference file always holds the colours last sent to the page.
        saveSettings(leftForeground, leftBackground, rightForeground, rightBackground);
    }

    /**
     * The order matters here. Views are found first because loadSettings reads them, and the
     * listeners are attached afterwards so that restoring positions does not recompute through the
     * seek bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tfe_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView)this.findViewById(R.id.ColorConfigWebView);
        // The javascript: calls in sendColorsToWebView depend on this setting.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/tfe/tfe_config.html");

        colorSpinner = (Spinner)findViewById(R.id.ColorSpinner);
        // The spinner shows labels from shared_color_config_colors_array, while
        // applyColorSelection matches names from the parallel _values array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.shared_color_config_colors_array,android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(adapter);
        saturationBars[0] = (SeekBar)findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationBars[1] = (SeekBar)findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessBars[0] = (SeekBar)findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessBars[1] = (SeekBar)findViewById(R.id.ColorLightnessSeekBarRight);

        loadSettings();
        colorSpinner.setOnItemSelectedListener(this);
        saturationBars[0].setOnSeekBarChangeListener(this);
        saturationBars[1].setOnSeekBarChangeListener(this);
        lightnessBars[0].setOnSeekBarChangeListener(this);
        lightnessBars[1].setOnSeekBarChangeListener(this);

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        applyColorSelection();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Reads the twelve channel values that saveSettings stored and sends them as strings to
     * AnalyticsLogger. For any key never written, it falls back to the matching default_tfe_*
     * integer resource. It only reads, so it logs whatever the last save or the defaults hold.
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences settings = getSharedPreferences(
                getString(R.string.tfe_preference_file_key),
                Context.MODE_PRIVATE);
        RgbColor leftForeground = new RgbColor();
        RgbColor leftBackground = new RgbColor();
        RgbColor rightForeground = new RgbColor();
        RgbColor rightBackground = new RgbColor();

        Resources resources = getResources();
        // Each read pairs a preference key with its resource default, so a first run with no saved
        // colours still logs complete values.
        leftForeground.red = settings.getInt(getString(R.string.tfe_settings_colorleft_r),
                resources.getInteger(R.integer.default_tfe_colorleft_r));
        leftForeground.green = settings.getInt(getString(R.string.tfe_settings_colorleft_g),
                resources.getInteger(R.integer.default_tfe_colorleft_g));
        leftForeground.blue = settings.getInt(getString(R.string.tfe_settings_colorleft_b),
                resources.getInteger(R.integer.default_tfe_colorleft_b));

        leftBackground.red = settings.getInt(getString(R.string.tfe_settings_colorleftbg_r),
                resources.getInteger(R.integer.default_tfe_colorleftbg_r));
        leftBackground.green = settings.getInt(getString(R.string.tfe_settings_colorleftbg_g),
                resources.getInteger(R.integer.default_tfe_colorleftbg_g));
        leftBackground.blue = settings.getInt(getString(R.string.tfe_settings_colorleftbg_b),
                resources.getInteger(R.integer.default_tfe_colorleftbg_b));

        rightForeground.red = settings.getInt(getString(R.string.tfe_settings_colorright_r),
                resources.getInteger(R.integer.default_tfe_colorright_r));
        rightForeground.green = settings.getInt(getString(R.string.tfe_settings_colorright_g),
                resources.getInteger(R.integer.default_tfe_colorright_g));
        rightForeground.blue = settings.getInt(getString(R.string.tfe_settings_colorright_b),
                resources.getInteger(R.integer.default_tfe_colorright_b));

        rightBackground.red = settings.getInt(getString(R.string.tfe_settings_colorrightbg_r),
                resources.getInteger(R.integer.default_tfe_colorrightbg_r));
        rightBackground.green = settings.getInt(getString(R.string.tfe_settings_colorrightbg_g),
                resources.getInteger(R.integer.default_tfe_colorrightbg_g));
        rightBackground.blue = settings.getInt(getString(R.string.tfe_settings_colorrightbg_b),
                resources.getInteger(R.integer.default_tfe_colorrightbg_b));

        AnalyticsLogger.
                logTfeConfigureColors(leftForeground.toString(), leftBackground.toString(), rightForeground.toString(), rightBackground.toString());
    }

    /* Implementing SeekBar.OnSeekBarChangeListener */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for programmatic setProgress once the listener is attached.
        // fromUser and the changed bar are ignored because both colours are rebuilt from all the
        // controls.
        applyColorSelection();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing. This is just part of the interface.
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing. This is just part of the interface.
    }
}
