/*
 * Hosts the flappy game in a WebView in config mode next to a three-page ViewPager of settings
 * fragments, and turns their settings into colors the game shows live. Each fragment callback
 * stores its values in fields and calls pushColorsToWebView, which derives background, grid, bird
 * and pipe colors, sends them as JavaScript calls, and saves both the raw settings and the derived
 * colors to the shared preference file. loadSettings seeds the fields from that file with the same
 * defaults the fragments use, and onGameLoaded pushes them and starts the game loop. onPause reads
 * the saved colors back for analytics logging.
 */
package com.cyronia.amblyopia.flappy;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import androidx.core.content.res.ResourcesCompat;
import game.GameEventListener;
import logging.AnalyticsLogger;
import util.Assertions;
import util.ColorMath;
import util.RgbColor;
import util.WebViewScripts;

public class FlappyConfigActivity extends AppCompatActivity
        implements GameEventListener, ViewPager.OnPageChangeListener, EyeColorFragment.EyeColorListener,
        ColorSaturationFragment.SaturationListener, GridStrengthFragment.GridStrengthListener {

    private WebView webView;
    private ViewPager viewPager;
    private LinearLayout dotsContainer;

    /*
     * adapter feeding the ViewPager with the config fragments
     */
    private FlappyConfigPagerAdapter pagerAdapter;

    /*
     * instance of the page count dots to show current page index
     */
    private int dotCount;
    /**
     * One dot per pager page; the index matches the page position passed to onPageSelected.
     */
    private ImageView[] dotViews;

    /*
     * colors etc managed from fragments
     */
    private int birdEyeIdx;
    /**
     * Raw spinner and slider values as sent by the fragments; pushColorsToWebView derives every
     * color from these each time it runs.
     */
    private int leftEyeColorIdx;
    private int rightEyeColorIdx;
    private int leftSaturation;
    private int rightSaturation;
    private int leftLightness;
    private int rightLightness;
    private int bgLightness;
    private int gridStrength;

    /**
     * r fills the channels named by colorName and gb fills the rest, so "Yellow" with r 255 and gb
     * 77 gives (255, 255, 77). Names come from shared_color_config_colors_array_values; any other
     * name reaches Assertions.fail and, if that returns, black.
     */
    private RgbColor colorFromName(String colorName, int r, int gb) {
        switch (colorName) {
            case "Red":
                return new RgbColor(r, gb, gb);
            case "Green":
                return new RgbColor(gb,r,gb);
            case "Blue":
                return new RgbColor(gb,gb,r);
            case "Yellow":
                return new RgbColor(r,r,gb);
            case "Cyan":
                return new RgbColor(gb,r,r);
            case "Magenta":
                return new RgbColor(r,gb,r);
            default:
                // can't get here as those are the configured color names
                Assertions.fail();
        }
        return new RgbColor(0, 0, 0);
    }

    /**
     * Defaults match the fragments' restoreSettings: bird eye 0, left color 0, right color 1, both
     * saturations 100, both lightnesses and the background 0, and grid 0.
     */
    private void loadSettings() {
        SharedPreferences prefs = this.getSharedPreferences(
                getString(R.string.flappy_preference_file_key), MODE_PRIVATE);

        birdEyeIdx      = prefs.getInt(getString(R.string.flappy_settings_birdeye_idx), 0);
        leftEyeColorIdx  = prefs.getInt(getString(R.string.flappy_config_settings_lefteyecolor_idx), 0);
        rightEyeColorIdx = prefs.getInt(getString(R.string.flappy_config_settings_righteyecolor_idx), 1);

        leftSaturation = prefs.getInt(getString(R.string.flappy_config_settings_left_sat), 100);
        rightSaturation = prefs.getInt(getString(R.string.flappy_config_settings_right_sat), 100);

        leftLightness  = prefs.getInt(getString(R.string.flappy_config_settings_left_light), 0);
        rightLightness = prefs.getInt(getString(R.string.flappy_config_settings_right_light), 0);
        bgLightness    = prefs.getInt(getString(R.string.flappy_config_settings_bg_light), 0);

        gridStrength = prefs.getInt(getString(R.string.flappy_config_settings_grid_strength), 0);
    }

    /*
     * take the current settings and send to the game, also saving them to preferences in case of app exit
     * and game resume via app icon.
     */
    private void pushColorsToWebView() {

        // get background color first
        int bv = 255;
        // Background lightness is capped at half of full white. With the slider at 60 the fraction
        // is 60/100*0.5 = 0.3 and bv = round(0.3*255) = 77; even 100 gives only round(127.5) =
        // 128.
        float bgfraction = 0.5f;
        // This local shadows the field of the same name: from here on bgLightness is the 0 to 0.5
        // fraction, not the raw slider value.
        float bgLightness = this.bgLightness / 100.0f * bgfraction;
        bv = Math.round(bgLightness * bv);
        RgbColor bgColor = new RgbColor(bv, bv, bv);

        // tell the game our new bg color ...
        WebViewScripts.evaluate(
                this.webView,
                "setStageColor("+bgColor.toJsString()+");");

        // need a grid color, always desaturated and within range determined by bg color
        int grid = ColorMath.percentToIntRange(gridStrength, bv, 255);
        RgbColor gridColor = new RgbColor(grid,grid,grid);
        // A grid value equal to the background would not show against it, so the guide is hidden
        // in that case.
        boolean gridVisible = grid != bv;

        // ... and set it, also seeing if guide desired/not
        WebViewScripts.evaluate(
                this.webView,
                "setGuideColor("+gridColor.toJsString()+");" +
                        "setGuideVisibility("+gridVisible+");");

        // determine foreground colors (not less visible than bg may be)
        float maxBgLightness = bgLightness;
        // The lower bound for foreground saturation sits 0.1 above the background fraction, capped
        // at 1.0: a background fraction of 0.3 gives 0.4.
        float maxFgLightness = Math.min(maxBgLightness+0.1f,1.0f);
        float lSaturation, lLightness;

        // For each eye, saturation is mapped between maxFgLightness and 1.0, then lightness
        // between the background fraction and that eye's saturation result. Both are scaled by 255
        // and rounded to give the primary and secondary channel values passed to colorFromName.
        lSaturation = ColorMath.percentToRange(leftSaturation, maxFgLightness,1.0f);
        lLightness = ColorMath.percentToRange(leftLightness, maxBgLightness, lSaturation);

        int lRedGreen = Math.round(lSaturation*255f);
        int lBlueYellow = Math.round(lLightness*255f);

        float rSaturation = ColorMath.percentToRange(rightSaturation, maxFgLightness,1.0f);
        float rLightness = ColorMath.percentToRange(rightLightness, maxBgLightness, rSaturation);

        int rRedGreen = Math.round(rSaturation*255f);
        int rBlueYellow = Math.round(rLightness*255f);

        // obtain foreground configurable color names from arrays of values
        String[] colorNames = this.getResources().getStringArray(R.array.shared_color_config_colors_array_values);
        // The indices are spinner positions used as-is, so they must lie within the values array
        // or this throws ArrayIndexOutOfBoundsException.
        String leftColorName = colorNames[leftEyeColorIdx];
        String rightColorName = colorNames[rightEyeColorIdx];

        // map name to the computed color values
        RgbColor leftColor = this.colorFromName(leftColorName,lRedGreen,lBlueYellow);
        RgbColor rightColor = this.colorFromName(rightColorName,rRedGreen,rBlueYellow);

        // leftColor goes to the bird and rightColor to the pipes below. Bird eye 0 gives the bird
        // the left eye's color; any other index swaps them. After this point the two variables
        // mean bird color and pipe color, which is also how saveColors stores them.
        if (birdEyeIdx != 0) {
            RgbColor t = leftColor;
            leftColor = rightColor;
            rightColor = t ;
        }

        // ... and send to the game
        WebViewScripts.evaluate(
                this.webView,
                "setBirdColor("+leftColor.toJsString()+");");
        WebViewScripts.evaluate(
                this.webView,
                "setPipeColor("+rightColor.toJsString()+");");

        // and save for next time in case of exit.
        saveColors(leftColor, rightColor,bgColor,gridColor);
    }

    /**
     * Stores the derived bird, pipe, background and grid colors under the flappy_settings keys and
     * the raw settings under the flappy_config_settings keys. commit writes synchronously before
     * returning, and its result is not checked.
     */
    private void saveColors(RgbColor leftColor, RgbColor rightColor, RgbColor bgColor, RgbColor gridColor) {
        SharedPreferences pref = this.getSharedPreferences(
                this.getString(R.string.flappy_preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(getString(R.string.flappy_settings_birdeye_idx), birdEyeIdx);
        editor.putInt(getString(R.string.flappy_settings_birdcolor_r), leftColor.red);
        editor.putInt(getString(R.string.flappy_settings_birdcolor_g), leftColor.green);
        editor.putInt(getString(R.string.flappy_settings_birdcolor_b), leftColor.blue);

        editor.putInt(getString(R.string.flappy_settings_pipecolor_r), rightColor.red);
        editor.putInt(getString(R.string.flappy_settings_pipecolor_g), rightColor.green);
        editor.putInt(getString(R.string.flappy_settings_pipecolor_b), rightColor.blue);

        editor.putInt(getString(R.string.flappy_settings_bgcolor_r), bgColor.red);
        editor.putInt(getString(R.string.flappy_settings_bgcolor_g), bgColor.green);
        editor.putInt(getString(R.string.flappy_settings_bgcolor_b), bgColor.blue);

        editor.putInt(getString(R.string.flappy_settings_gridcolor_r), gridColor.red);
        editor.putInt(getString(R.string.flappy_settings_gridcolor_g), gridColor.green);
        editor.putInt(getString(R.string.flappy_settings_gridcolor_b), gridColor.blue);

        editor.putInt(getString(R.string.flappy_config_settings_lefteyecolor_idx), leftEyeColorIdx);
        editor.putInt(getString(R.string.flappy_config_settings_righteyecolor_idx), rightEyeColorIdx);
        editor.putInt(getString(R.string.flappy_config_settings_left_sat),leftSaturation);
        editor.putInt(getString(R.string.flappy_config_settings_left_light),leftLightness);
        editor.putInt(getString(R.string.flappy_config_settings_right_sat),rightSaturation);
        editor.putInt(getString(R.string.flappy_config_settings_right_light),rightLightness);
        editor.putInt(getString(R.string.flappy_config_settings_bg_light),bgLightness);

        editor.putInt(getString(R.string.flappy_config_settings_grid_strength),gridStrength);

        editor.commit();
    }

    /**
     * Needs pagerAdapter and dotsContainer set first, and at least one page, since dot 0 is marked
     * selected at the end. All unselected dots share one drawable instance.
     */
    private void setupPageDots() {
        // set the dots beneath the pager tabs indicating the current page
        dotCount = pagerAdapter.getCount();
        dotViews = new ImageView[dotCount];
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);

        for (int i = 0; i < dotCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(drawable);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dotViews[i], params);
        }

        dotViews[0].setImageDrawable(ResourcesCompat
                .getDrawable(getResources(),
                        R.drawable.selecteditem_dot,
                        null));

    }

    @Override
    public void onGameStart() {

    }

    @Override
    public void onJump() {

    }

    @Override
    public void onGameOver() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot to the unselected drawable and then marks only the dot at position, so
        // exactly one dot shows as selected.
        Drawable drawable = ResourcesCompat
                .getDrawable(getResources(),
                        R.drawable.nonselecteditem_dot,
                        null);

        for (int j = 0; j < dotCount; j++) {
            dotViews[j].setImageDrawable(drawable);
        }

        dotViews[position].setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.selecteditem_dot,
                null));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaturationLightnessChanged(int leftSat, int rightSat, int leftLight, int rightLight, int bgLight) {
        // Each of the three fragment callbacks overwrites its own share of the fields, then
        // recomputes and saves every color, so one slider move rewrites the whole preference set.
        leftSaturation = leftSat;
        rightSaturation = rightSat;
        leftLightness = leftLight;
        rightLightness = rightLight;
        bgLightness = bgLight;
        pushColorsToWebView();
    }

    @Override
    public void onEyeSettingsChanged(int birdEyeIndex, int leftIndex, int rightIndex) {
        birdEyeIdx = birdEyeIndex;
        leftEyeColorIdx = leftIndex;
        rightEyeColorIdx = rightIndex;
        pushColorsToWebView();
    }

    @Override
    public void onCollision() {

    }

    @Override
    public void onGameLoaded() {
        // Colors are pushed before config mode and the tick loop start, so the first frames
        // already use the current settings.
        pushColorsToWebView(); // push the current colors each time config mode is entered
        WebViewScripts.evaluate(
                webView,
                "enterConfigMode();"+
                      "beginGameTick();"); // begin the game/tick loop
    }

    public void onGamePaused() {

    }

    public void onGameResumed() {

    }

    @Override
    public void onDodge() {

    }

    public void onScoreChanged(int score) {

    }

    @Override
    public void playJumpSound() {

    }

    @Override
    public void onWebGlVersion(int version) {

    }

    @Override
    public void onWebGlUnsupported() {

    }

    @Override
    public void onGridStrengthChanged(int strength) {
        gridStrength = strength;
        pushColorsToWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_flappy_config);
        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // standard webview host for the game
        webView = findViewById(R.id.flappyconfig);

        // GameJsBridge is built with this activity and exposed to the page's JavaScript under the
        // name Android.
        webView.addJavascriptInterface(
                new GameJsBridge(this),
                "Android");
        webView.setVerticalScrollBarEnabled(false);

        // allow file access and javascript/web baseed functionality in the config webview/game
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

        // start the game
        webView.loadUrl("file:///android_asset/flappy/flapgame.html");

        // set the view pager and its adapter to add our configuring fragments to
        viewPager = findViewById(R.id.flappyconfigpager);
        // This activity's onPageSelected keeps the page dots in step with the pager.
        viewPager.addOnPageChangeListener(this);

        pagerAdapter = new FlappyConfigPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // page count beneath the fragments area, to show current page visually
        dotsContainer = findViewById(R.id.viewPagerCountDots);
        // Must follow setAdapter, since the dot count comes from the adapter.
        setupPageDots();

        // restore last used colors
        loadSettings();

        // Set the volume buttons to adjust media stream sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    /**
     * Reads back the last saved colors, falling back to resource defaults for any key not yet
     * written, and logs them as strings through AnalyticsLogger; super.onPause runs first.
     */
    @Override
    protected void onPause() {
        // log the last saved colors as we get backgrounded
        super.onPause();

        SharedPreferences pref = this.getSharedPreferences(
                this.getString(R.string.flappy_preference_file_key), MODE_PRIVATE);

        RgbColor birdColor,pipeColor,bgColor, gridColor;

        birdColor = new RgbColor();
        pipeColor = new RgbColor();
        bgColor = new RgbColor();
        gridColor = new RgbColor();
        Resources r = this.getResources();

        birdColor.red = pref.getInt(this.getString(R.string.flappy_settings_birdcolor_r),
                r.getInteger(R.integer.default_flappy_birdcolor_r));
        birdColor.green = pref.getInt(this.getString(R.string.flappy_settings_birdcolor_g),
                r.getInteger(R.integer.default_flappy_birdcolor_g));
        birdColor.blue = pref.getInt(this.getString(R.string.flappy_settings_birdcolor_b),
                r.getInteger(R.integer.default_flappy_birdcolor_b));

        pipeColor.red = pref.getInt(this.getString(R.string.flappy_settings_pipecolor_r),
                r.getInteger(R.integer.default_flappy_pipecolor_r));
        pipeColor.green = pref.getInt(this.getString(R.string.flappy_settings_pipecolor_g),
                r.getInteger(R.integer.default_flappy_pipecolor_g));
        pipeColor.blue = pref.getInt(this.getString(R.string.flappy_settings_pipecolor_b),
                r.getInteger(R.integer.default_flappy_pipecolor_b));

        bgColor.red = pref.getInt(this.getString(R.string.flappy_settings_bgcolor_r),
                r.getInteger(R.integer.default_flappy_bgcolor_r));
        bgColor.green = pref.getInt(this.getString(R.string.flappy_settings_bgcolor_g),
                r.getInteger(R.integer.default_flappy_bgcolor_g));
        bgColor.blue = pref.getInt(this.getString(R.string.flappy_settings_bgcolor_b),
                r.getInteger(R.integer.default_flappy_bgcolor_b));

        gridColor.red = pref.getInt(this.getString(R.string.flappy_settings_gridcolor_r),
                r.getInteger(R.integer.default_flappy_gridcolor_r));
        gridColor.green = pref.getInt(this.getString(R.string.flappy_settings_gridcolor_g),
                r.getInteger(R.integer.default_flappy_gridcolor_g));
        gridColor.blue = pref.getInt(this.getString(R.string.flappy_settings_gridcolor_b),
                r.getInteger(R.integer.default_flappy_gridcolor_b));

        AnalyticsLogger.logFlappyConfigureColors(
                birdColor.toString(),pipeColor.toString(),bgColor.toString(),gridColor.toString());
    }

}
