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

/**
 * Settings screen for the color pair: the spinner picks the hue, and each eye has a saturation and
 * a lightness bar (index 0 left, 1 right). Every change is previewed in the web view and saved at
 * once.
 */
public class TFEConfigActivity  extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    WebView webView;
    Spinner colorSpinner = null;
    SeekBar[] saturationBars = new SeekBar[2];
    SeekBar[] lightnessBars = new SeekBar[2];

    /**
     * The fallbacks 90, 11, 70 and 24 apply only while no slider position has been saved.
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
        saturationBars[0].setProgress(savedLeftSaturation);
        saturationBars[1].setProgress(savedRightSaturation);
        lightnessBars[0].setProgress(savedLeftLightness);
        lightnessBars[1].setProgress(savedRightLightness);
    }

    /**
     * The values array is indexed by spinner position, so it must keep the same order and length
     * as the display array given to the adapter, and hold only the six names in the switch below.
     */
    private void applyColorSelection() {
        int selectedColorSpinnerIdx = colorSpinner.getSelectedItemPosition();
        String value = getResources().getStringArray(
                R.array.shared_color_config_colors_array_values)[selectedColorSpinnerIdx];
        RgbColor leftColor;

        // Fixed greys, the same for both eyes and not tied to any slider.
        int light = 240;
        int dark = 60;

        // The saturation bar sets the level of the strong channels, and the lightness bar sets the
        // weak channels as a fraction of it.
        float mainLSum = ColorMath.percentToRange(saturationBars[0].getProgress(), 0.4f, 1.0f);
        // The upper bound follows mainLSum. At its lowest, 0.4, the bound is 0.28, still above the
        // 0.2 lower bound, so the range never inverts. If percentToRange stays within its bounds, the
        // weak channels are at most 70% of the strong one.
        float contrastLSum = ColorMath.percentToRange(lightnessBars[0].getProgress(), 0.2f, mainLSum * 0.7f);
        int rVal0 = Math.round(mainLSum * 255f);
        // This truncates rather than rounds. With mainLSum 1.0, rVal0 is 255, and a factor of 0.7
        // gives 178.5, which is stored as 178.
        int gbVal0 = (int)(rVal0 * contrastLSum);
        float mainLSum1 = ColorMath.percentToRange(saturationBars[1].getProgress(), 0.4f, 1.0f);
        float contrastLSum1 = ColorMath.percentToRange(lightnessBars[1].getProgress(), 0.2f, mainLSum1 * 0.7f);
        int rVal1 = Math.round(mainLSum1 * 255f);
        int gbVal1 = (int)(rVal1 * contrastLSum1);
        RgbColor rightColor;
        RgbColor contrastColor = new RgbColor(light, light, light);
        RgbColor background = new RgbColor(dark, dark, dark);

        // rVal goes into the channels that make up the chosen hue and gbVal into the rest, so
        // Magenta is (strong, weak, strong). The names only match Red.
        switch (value) {
            case "Magenta":
                leftColor = new RgbColor(rVal0, gbVal0, rVal0);
                rightColor = new RgbColor(rVal1, gbVal1, rVal1);
                break;
            case "Yellow":
                leftColor = new RgbColor(rVal0, rVal0, gbVal0);
                rightColor = new RgbColor(rVal1, rVal1, gbVal1);
                break;
            case "Red":
                leftColor = new RgbColor(rVal0, gbVal0, gbVal0);
                rightColor = new RgbColor(rVal1, gbVal1, gbVal1);
                break;
            case "Green":
                leftColor = new RgbColor(gbVal0, rVal0, gbVal0);
                rightColor = new RgbColor(gbVal1, rVal1, gbVal1);
                break;
            case "Cyan":
                leftColor = new RgbColor(gbVal0, rVal0, rVal0);
                rightColor = new RgbColor(gbVal1, rVal1, rVal1);
                break;
            case "Blue":
                leftColor = new RgbColor(gbVal0, gbVal0, rVal0);
                rightColor = new RgbColor(gbVal1, gbVal1, rVal1);
                break;
            // Reached only when the values array holds a name not listed here.
            default:
                Assertions.fail();
                rightColor = null;
                leftColor = null;
                break;
        }

        // Arguments go by position: contrastColor fills the second slot, background the third and
        // rightColor the fourth. That holds both in the script call and in the saved settings.
        sendColorsToWebView(leftColor, contrastColor, background, rightColor);
    }

    /**
     * Stores two things: the twelve channel values that onPause reads back, and the raw spinner
     * and slider positions that loadSettings restores. This runs on every slider step.
     */
    private void saveSettings(
            RgbColor leftColor,
            RgbColor leftContrastColor,
            RgbColor rightColor,
            RgbColor rightContrastColor) {
        SharedPreferences settings =
            getSharedPreferences(getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(getString(R.string.tfe_settings_colorleft_r), leftColor.red);
        editor.putInt(getString(R.string.tfe_settings_colorleft_g), leftColor.green);
        editor.putInt(getString(R.string.tfe_settings_colorleft_b), leftColor.blue);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_r), leftContrastColor.red);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_g), leftContrastColor.green);
        editor.putInt(getString(R.string.tfe_settings_colorleftbg_b), leftContrastColor.blue);
        editor.putInt(getString(R.string.tfe_settings_colorright_r), rightColor.red);
        editor.putInt(getString(R.string.tfe_settings_colorright_g), rightColor.green);
        editor.putInt(getString(R.string.tfe_settings_colorright_b), rightColor.blue);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_r), rightContrastColor.red);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_g), rightContrastColor.green);
        editor.putInt(getString(R.string.tfe_settings_colorrightbg_b), rightContrastColor.blue);

        editor.putInt(getString(R.string.tfe_config_settings_lefteyecolor_idx), colorSpinner.getSelectedItemPosition());
        editor.putInt(getString(R.string.tfe_config_settings_left_sat), saturationBars[0].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_left_light), lightnessBars[0].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_right_sat), saturationBars[1].getProgress());
        editor.putInt(getString(R.string.tfe_config_settings_right_light), lightnessBars[1].getProgress());

        // commit() writes synchronously on the UI thread, and its boolean result is not checked.
        editor.commit();
    }

    private void sendColorsToWebView(RgbColor leftColor, RgbColor leftContrastColor, RgbColor rightColor, RgbColor rightContrastColor) {
        int rl = leftColor.red;
        int gl = leftColor.green;
        int bl = leftColor.blue;
        int rcl = leftContrastColor.red;
        int gcl = leftContrastColor.green;
        int bcl = leftContrastColor.blue;

        int rr = rightColor.red;
        int gr = rightColor.green;
        int br = rightColor.blue;
        int rcr = rightContrastColor.red;
        int gcr = rightContrastColor.green;
        int bcr = rightContrastColor.blue;

        // Needs JavaScript enabled, and the page must define setColors taking twelve integers in
        // this order.
        webView.loadUrl("javascript:setColors(" + rl + "," + gl + "," + bl + ","
                + rcl + "," + gcl + "," + bcl + ","
                + rr + "," + gr + "," + br + ","
                + rcr + "," + gcr + "," + bcr + ");");

        saveSettings(leftColor, leftContrastColor, rightColor, rightContrastColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tfe_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView)this.findViewById(R.id.ColorConfigWebView);
        // Required for the javascript: URLs sent by sendColorsToWebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/tfe/tfe_config.html");

        colorSpinner = (Spinner)findViewById(R.id.ColorSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
            R.array.shared_color_config_colors_array,android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(adapter);
        saturationBars[0] = (SeekBar)findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationBars[1] = (SeekBar)findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessBars[0] = (SeekBar)findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessBars[1] = (SeekBar)findViewById(R.id.ColorLightnessSeekBarRight);

        // Must run after the bars are looked up and before the listeners are set. Otherwise
        // restoring each seek bar would run applyColorSelection and save again.
        loadSettings();
        colorSpinner.setOnItemSelectedListener(this);
        saturationBars[0].setOnSeekBarChangeListener(this);
        saturationBars[1].setOnSeekBarChangeListener(this);
        lightnessBars[0].setOnSeekBarChangeListener(this);
        lightnessBars[1].setOnSeekBarChangeListener(this);

        // Volume keys on this screen adjust the media stream.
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

    @Override
    protected void onPause() {
        super.onPause();

        // Logs the colors last saved, read from preferences rather than from the widgets. The
        // resource integers are used when nothing has been saved yet.
        SharedPreferences settings = getSharedPreferences(
                getString(R.string.tfe_preference_file_key),
                Context.MODE_PRIVATE);
        RgbColor leftColor = new RgbColor();
        RgbColor leftContrastColor = new RgbColor();
        RgbColor rightColor = new RgbColor();
        RgbColor rightContrastColor = new RgbColor();

        Resources resources = getResources();
        leftColor.red = settings.getInt(getString(R.string.tfe_settings_colorleft_r),
                resources.getInteger(R.integer.default_tfe_colorleft_r));
        leftColor.green = settings.getInt(getString(R.string.tfe_settings_colorleft_g),
                resources.getInteger(R.integer.default_tfe_colorleft_g));
        leftColor.blue = settings.getInt(getString(R.string.tfe_settings_colorleft_b),
                resources.getInteger(R.integer.default_tfe_colorleft_b));

        leftContrastColor.red = settings.getInt(getString(R.string.tfe_settings_colorleftbg_r),
                resources.getInteger(R.integer.default_tfe_colorleftbg_r));
        leftContrastColor.green = settings.getInt(getString(R.string.tfe_settings_colorleftbg_g),
                resources.getInteger(R.integer.default_tfe_colorleftbg_g));
        leftContrastColor.blue = settings.getInt(getString(R.string.tfe_settings_colorleftbg_b),
                resources.getInteger(R.integer.default_tfe_colorleftbg_b));

        rightColor.red = settings.getInt(getString(R.string.tfe_settings_colorright_r),
                resources.getInteger(R.integer.default_tfe_colorright_r));
        rightColor.green = settings.getInt(getString(R.string.tfe_settings_colorright_g),
                resources.getInteger(R.integer.default_tfe_colorright_g));
        rightColor.blue = settings.getInt(getString(R.string.tfe_settings_colorright_b),
                resources.getInteger(R.integer.default_tfe_colorright_b));

        rightContrastColor.red = settings.getInt(getString(R.string.tfe_settings_colorrightbg_r),
                resources.getInteger(R.integer.default_tfe_colorrightbg_r));
        rightContrastColor.green = settings.getInt(getString(R.string.tfe_settings_colorrightbg_g),
                resources.getInteger(R.integer.default_tfe_colorrightbg_g));
        rightContrastColor.blue = settings.getInt(getString(R.string.tfe_settings_colorrightbg_b),
                resources.getInteger(R.integer.default_tfe_colorrightbg_b));

        AnalyticsLogger.
                logTfeConfigureColors(leftColor.toString(), leftContrastColor.toString(), rightColor.toString(), rightContrastColor.toString());
    }

    /* Implementing SeekBar.OnSeekBarChangeListener */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for programmatic setProgress as well once listeners are attached, so every change
        // is previewed and saved.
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
