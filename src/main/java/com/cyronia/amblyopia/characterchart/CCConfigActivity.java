/*
 * Turns a hue choice plus per-eye saturation and lightness slider positions into RGB colors, shows
 * them in a local HTML chart through a JavaScript call, and saves them to shared preferences.
 * onCreate loads the page, restores the spinner and the four seek bars from preferences, and only
 * then attaches listeners. After that, the page finishing, a spinner selection and every seek bar
 * change all run updateColors, which derives the colors and calls pushColors, which calls
 * saveSettings. Both the twelve derived RGB components and the raw control positions are stored,
 * and onPause reads the RGB values back to log them.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyronia.amblyopia.R;

import util.Assertions;
import util.ColorMath;
import util.RgbColor;
import logging.AnalyticsLogger;

public class CCConfigActivity extends AppCompatActivity
    implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    WebView webView;
    Spinner colorSpinner = null;
    /**
     * Index 0 pairs with the left-eye preference keys and index 1 with the right-eye keys, in this
     * array and in lightnessBars alike.
     */
    SeekBar[] saturationBars = new SeekBar[2]; //left and right bars
    SeekBar[] lightnessBars = new SeekBar[2];

    /**
     * Restores the control positions written by saveSettings, falling back to hue index 0,
     * saturation 90 left and 70 right, and lightness 11 left and 24 right when nothing is stored.
     * It runs in onCreate before any listener is attached, so these setProgress calls do not reach
     * onProgressChanged and push or save nothing yet.
     */
    private void loadSettings() {
        SharedPreferences sharedPrefs = getSharedPreferences
                (getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        int color_left = sharedPrefs.getInt(
                getString(R.string.character_chart_config_settings_lefteyecolor_idx), 0);
        int left_saturation = sharedPrefs.getInt(
                getString(R.string.character_chart_config_settings_left_sat), 90);
        int left_lightness = sharedPrefs.getInt(
                getString(R.string.character_chart_config_settings_left_light), 11);
        int right_saturation = sharedPrefs.getInt(
                getString(R.string.character_chart_config_settings_right_sat), 70);
        int right_lightness = sharedPrefs.getInt(
                getString(R.string.character_chart_config_settings_right_light), 24);

        colorSpinner.setSelection(color_left);
        saturationBars[0].setProgress(left_saturation);
        saturationBars[1].setProgress(right_saturation);
        lightnessBars[0].setProgress(left_lightness);
        lightnessBars[1].setProgress(right_lightness);
    }

    private void updateColors() {
        // The spinner shows the display-name array, but its position indexes the parallel values
        // array, so both arrays must list colors in the same order; the value must be one of the
        // six names in the switch below, otherwise the default branch calls Assertions.fail.
        int color_idx = colorSpinner.getSelectedItemPosition();
        String[] colorValues = getResources().getStringArray(R.array.shared_color_config_colors_array_values);
        String color = colorValues[color_idx];

        //static colors:
        int grayLightVal = 240; //i.e. rgb(240,240,240))
        // Fixed background shades, pushed and saved alongside the eye colors and never affected by
        // the sliders.
        RgbColor lightGray = new RgbColor(grayLightVal,grayLightVal,grayLightVal);
        int grayDarkVal = 60; //i.e. rgb(60,60,60)
        RgbColor dark = new RgbColor(grayDarkVal,grayDarkVal,grayDarkVal);

        RgbColor leftEyeColor = null;
        RgbColor rightEyeColor = null;

        //Calculation of dynamic RGB from sliders (sets saturation ad lightness in the RGB space)

        //FOR LEFT EYE COLOR ////////////////////////////////////////////////////////////////////////

        //The following will apply mapping of seekbar max to a valid saturation range
        //result saturation max range [0.4, 1.0]
        int left_saturation = saturationBars[0].getProgress();
        float leftEyeColorSaturation = ColorMath.percentToRange(left_saturation,0.4f,1.0f);

        //The following will apply mapping of seekbar max progress to HSV Value to a valid RGB-lightness range
        //result RGB value range [brightness of 0.2, brightness of 0.7*HSV_Value]
        int left_lightness = lightnessBars[0].getProgress();
        // The upper bound of the lightness range is tied to the saturation just computed, so
        // lowering saturation also narrows lightness: at saturation 1.0 the bound is 0.7, at 0.4
        // it is 0.28, while the lower bound stays 0.2.
        float leftEyeColorLightness = ColorMath.percentToRange(left_lightness,0.2f,leftEyeColorSaturation * 0.7f);

        //FOR RIGHT EYE COLOR ////////////////////////////////////////////////////////////////////////
        int right_saturation = saturationBars[1].getProgress();
        // The right eye uses the same two mappings as the left, driven by its own sliders.
        float rightEyeColorSaturation = ColorMath.percentToRange(right_saturation,0.4f,1.0f);
        int right_lightness = lightnessBars[1].getProgress();
        float rightEyeColorLightness = ColorMath.percentToRange(right_lightness,0.2f,rightEyeColorSaturation * 0.7f);

        // Each eye gets one strong channel value and one weak one: the strong value is 255 scaled
        // by saturation and rounded, the weak value is that strong value times the lightness
        // fraction, truncated by the int cast. For example, saturation 1.0 and lightness 0.2 give
        // 255 and 51.
        int rightEyeRGBMax = Math.round(255 * rightEyeColorSaturation);
        int leftEyeRGBMax = Math.round(255 * leftEyeColorSaturation);
        int rightEyeRGBMin = (int)(rightEyeRGBMax * rightEyeColorLightness);
        int leftEyeRGBMin = (int)(leftEyeRGBMax * leftEyeColorLightness);

        // The hue decides which channels get the strong value: the primaries have one strong
        // channel and the mixed hues two, so with the numbers above Cyan gives (51, 255, 255) and
        // Red gives (255, 51, 51). Both eyes share the hue and differ only in saturation and
        // lightness.
        switch(color){
            case "Cyan":
                //cyan left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMin,
                        leftEyeRGBMax,
                        leftEyeRGBMax);
                //cyan right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMin,
                        rightEyeRGBMax,
                        rightEyeRGBMax);
                break;
            case "Red":
                //red left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMax,
                        leftEyeRGBMin,
                        leftEyeRGBMin);
                //red right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMax,
                        rightEyeRGBMin,
                        rightEyeRGBMin);
                break;
            case "Blue":
                //blue left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMin,
                        leftEyeRGBMin,
                        leftEyeRGBMax);
                //blue right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMin,
                        rightEyeRGBMin,
                        rightEyeRGBMax);
                break;
            case "Green":
                //green left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMin,
                        leftEyeRGBMax,
                        leftEyeRGBMin);
                //green right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMin,
                        rightEyeRGBMax,
                        rightEyeRGBMin);
                break;
            case "Magenta":
                //magenta left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMax,
                        leftEyeRGBMin,
                        leftEyeRGBMax);
                //magenta right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMax,
                        rightEyeRGBMin,
                        rightEyeRGBMax);
                break;
            case "Yellow":
                //yellow left
                leftEyeColor = new RgbColor(
                        leftEyeRGBMax,
                        leftEyeRGBMax,
                        leftEyeRGBMin);
                //yellow right
                rightEyeColor = new RgbColor(
                        rightEyeRGBMax,
                        rightEyeRGBMax,
                        rightEyeRGBMin);
                break;
            default:
                Assertions.fail();
        }

        // pushColors takes left foreground, left background, right foreground, right background in
        // that order, so the left eye color fills the first slot, light gray the second, dark the
        // third and the right eye color the fourth; saveSettings stores them under those same slot
        // keys.
        pushColors(leftEyeColor, lightGray, dark, rightEyeColor);
    }

    /**
     * Writes the four colors as twelve integer keys plus the five control positions to the
     * preference file that loadSettings and onPause read. It runs on every color update, including
     * each seek bar step while dragging.
     */
    private void saveSettings(RgbColor leftFg, RgbColor leftBg,
                              RgbColor rightFg, RgbColor rightBg){
        SharedPreferences sharedPrefs = getSharedPreferences
                (getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt(getString(R.string.character_chart_settings_colorleft_r), leftFg.red);
        edit.putInt(getString(R.string.character_chart_settings_colorleft_g), leftFg.green);
        edit.putInt(getString(R.string.character_chart_settings_colorleft_b), leftFg.blue);
        edit.putInt(getString(R.string.character_chart_settings_colorleftbg_r), leftBg.red);
        edit.putInt(getString(R.string.character_chart_settings_colorleftbg_g), leftBg.green);
        edit.putInt(getString(R.string.character_chart_settings_colorleftbg_b), leftBg.blue);
        edit.putInt(getString(R.string.character_chart_settings_colorright_r), rightFg.red);
        edit.putInt(getString(R.string.character_chart_settings_colorright_g), rightFg.green);
        edit.putInt(getString(R.string.character_chart_settings_colorright_b), rightFg.blue);
        edit.putInt(getString(R.string.character_chart_settings_colorrightbg_r), rightBg.red);
        edit.putInt(getString(R.string.character_chart_settings_colorrightbg_g), rightBg.green);
        edit.putInt(getString(R.string.character_chart_settings_colorrightbg_b), rightBg.blue);
        //now save color config variables:
        edit.putInt(getString(R.string.character_chart_config_settings_lefteyecolor_idx),
                colorSpinner.getSelectedItemPosition());
        edit.putInt(getString(R.string.character_chart_config_settings_left_sat),
                saturationBars[0].getProgress());
        edit.putInt(getString(R.string.character_chart_config_settings_left_light),
                lightnessBars[0].getProgress());
        edit.putInt(getString(R.string.character_chart_config_settings_right_sat),
                saturationBars[1].getProgress());
        edit.putInt(getString(R.string.character_chart_config_settings_right_light),
                lightnessBars[1].getProgress());
        // commit writes to storage synchronously before returning, here on the UI thread.
        edit.commit();
    }

    private void pushColors(RgbColor leftFg, RgbColor leftBg,
                            RgbColor rightFg, RgbColor rightBg){
        // Builds a javascript: URL calling setColors in the loaded page with the twelve components
        // in slot order, for example starting
        // "javascript:setColors(51,255,255,240,240,240,60,60,60,". Loading it runs the script in
        // the current page, so it needs JavaScript enabled, as done in onCreate, and a page that
        // has finished loading.
        String command = "javascript:setColors(" +
                leftFg.red + "," +
                leftFg.green + "," +
                leftFg.blue + "," +
                leftBg.red + "," +
                leftBg.green + "," +
                leftBg.blue + "," +
                rightFg.red + "," +
                rightFg.green + "," +
                rightFg.blue + "," +
                rightBg.red + "," +
                rightBg.green + "," +
                rightBg.blue + ");";
        webView.loadUrl(command);

        //now save these chosen colors
        saveSettings(leftFg, leftBg, rightFg, rightBg);
    }

    /**
     * Keeps link navigation inside this WebView and, once a page finishes loading, pushes the
     * current colors into it, since the JavaScript call in pushColors has no page to act on before
     * then.
     */
    private class PageFinishedWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            //keep navigation inside this webview
            view.loadUrl(url);
            // Returning true tells the WebView the load was handled here by the explicit loadUrl
            // above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This is the first updateColors after onCreate, because the restored control values
            // were set before listeners were attached; it also runs again for any later page load.
            updateColors();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cc_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.ColorConfigWebView);
        webView.setWebViewClient(new PageFinishedWebViewClient());
        // Needed for the javascript: URLs sent by pushColors to run.
        webView.getSettings().setJavaScriptEnabled(true);

        // Devices below API 21 load a separate copy of the chart page.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //API 21
            webView.loadUrl("file:///android_asset/cc/config_chart.html");
        }else{
            //compatible chart for older versions
            webView.loadUrl("file:///android_asset/cc/pre21/config_chart.html");
        }

        colorSpinner = findViewById(R.id.ColorSpinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.shared_color_config_colors_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        colorSpinner.setAdapter(adapter);

        //Color selection bars:
        saturationBars[0] = findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationBars[1] = findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessBars[0] = findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessBars[1] = findViewById(R.id.ColorLightnessSeekBarRight);

        // Controls are restored after the arrays are filled from the layout and before the
        // listeners below are registered; moving this call after them would make each restored
        // seek bar value trigger updateColors and a save.
        loadSettings();

        colorSpinner.setOnItemSelectedListener(this);

        saturationBars[0].setOnSeekBarChangeListener(this);
        saturationBars[1].setOnSeekBarChangeListener(this);
        lightnessBars[0].setOnSeekBarChangeListener(this);
        lightnessBars[1].setOnSeekBarChangeListener(this);

        // Hardware volume keys adjust the media stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Any hue choice recomputes, displays and saves the colors.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        updateColors();
    }

    public void onNothingSelected(AdapterView<?> parent) {
        //nothing
    }

    /**
     * Reads back the twelve components saved by saveSettings, using the integer resource defaults
     * for any key never written, and logs the resulting colors.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //NOTE: We notify a log of what actually the new colors are instead of things that
        // caused colors to change...

        //Retrieve color config settings
        SharedPreferences sharedPrefs = getSharedPreferences
                (getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        RgbColor configLeftColor = new RgbColor();
        RgbColor configLeftBgColor = new RgbColor();
        RgbColor configRightColor = new RgbColor();
        RgbColor configRightBgColor = new RgbColor();
        Resources res = getResources();
        configLeftColor.red = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleft_r),
                res.getInteger(R.integer.default_cc_colorleft_r));
        configLeftColor.green = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleft_g),
                res.getInteger(R.integer.default_cc_colorleft_g));
        configLeftColor.blue = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleft_b),
                res.getInteger(R.integer.default_cc_colorleft_b));
        configLeftBgColor.red = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleftbg_r),
                res.getInteger(R.integer.default_cc_colorleftbg_r));
        configLeftBgColor.green = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleftbg_g),
                res.getInteger(R.integer.default_cc_colorleftbg_g));
        configLeftBgColor.blue = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorleftbg_b),
                res.getInteger(R.integer.default_cc_colorleftbg_b));
        configRightColor.red = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorright_r),
                res.getInteger(R.integer.default_cc_colorright_r));
        configRightColor.green = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorright_g),
                res.getInteger(R.integer.default_cc_colorright_g));
        configRightColor.blue = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorright_b),
                res.getInteger(R.integer.default_cc_colorright_b));
        configRightBgColor.red = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorrightbg_r),
                res.getInteger(R.integer.default_cc_colorrightbg_r));
        configRightBgColor.green = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorrightbg_g),
                res.getInteger(R.integer.default_cc_colorrightbg_g));
        configRightBgColor.blue = sharedPrefs.getInt(getString(R.string.character_chart_settings_colorrightbg_b),
                res.getInteger(R.integer.default_cc_colorrightbg_b));

        AnalyticsLogger.logCcConfigureColors(
                configLeftColor.toString(),
                configLeftBgColor.toString(),
                configRightColor.toString(),
                configRightBgColor.toString());
    }

    /**
     * Runs for both user drags and programmatic setProgress, since fromUser is ignored; every step
     * recomputes the colors, reruns the page script and commits preferences.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateColors();
    }

    public void onStartTrackingTouch(SeekBar seekBar){
        //nothing
    }

    public void onStopTrackingTouch(SeekBar seekBar){
        //nothing
    }
}
