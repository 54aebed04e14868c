/*
 * Runs the block stacker color setup screen: a WebView shows a live game preview while pager pages
 * of settings fragments report changes through the listener interfaces this activity implements.
 * onCreate wires the WebView, pager and page dots, then loads the stored slider and selection
 * values into fields. Each fragment callback, and the game callback's onGameLoaded, updates those
 * fields and calls applyPreview. applyPreview derives RGB colors, pushes them into the page as
 * JavaScript calls and saves both the raw values and the derived colors to shared preferences.
 * onPause reads the derived colors back and logs them.
 */
package com.cyronia.amblyopia.blockstacker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import util.ColorMath;
import util.WebViewScripts;

/**
 * Fields from activeEye down hold the raw settings state shared by every callback; applyPreview
 * turns them into colors, and saveSettings persists them.
 */
public class BlockStackerConfigActivity
        extends AppCompatActivity
        implements game.BlockStackerGameCallback,
        ViewPager.OnPageChangeListener,
        ColorConfigFragment.ConfigFragmentListener,
        BlockStackerConfigFragment2.OnBlockStackerConfigFragment2Listener,
        BlockStackerConfigFragment3.OnBlockStackerConfigFragment3Listener
{

    private WebView mWebView;
    private ViewPager mViewPager;
    private BlockStackerPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private ImageView[] dots;
    private int pageCount;

    private int activeEye;
    private int leftColorIdx;
    private int rightColorIdx;
    private int leftSat, rightSat;
    private int leftLight, rightLight;
    private int bgLight;
    private boolean guideDots, guideLines;
    private int guideStrength;

    /**
     * Builds an RGB color from a spinner value name: the channels that make up the named hue get
     * sat and the others get light. For example Cyan with sat 200 and light 40 gives (40, 200,
     * 200). Any unlisted name calls util.Assertions.fail and then returns black.
     */
    private util.RgbColor colorFromName(String name, int sat, int light) {
        switch (name) {
            case "Red":
                return new util.RgbColor(sat, light, light);
            case "Green":
                return new util.RgbColor(light, sat, light);
            case "Blue":
                return new util.RgbColor(light, light, sat);
            case "Cyan":
                return new util.RgbColor(light, sat, sat);
            case "Magenta":
                return new util.RgbColor(sat, light, sat);
            case "Yellow":
                return new util.RgbColor(sat, sat, light);
            default:
                util.Assertions.fail();
                return new util.RgbColor(0,0,0);
        }
    }

    /**
     * Reads only the raw settings, not the derived RGB colors. Defaults with no stored value: left
     * eye active, left color index 0, right index 1, saturation 100, lightness 0, background 0,
     * both guides on and guide strength 40. The index and eye defaults match
     * ColorConfigFragment.restoreSelections.
     */
    private void loadSettings() {
        SharedPreferences sprefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        activeEye = sprefs.getInt(getString(R.string.blockstacker_settings_activeblockeye_idx), 0);
        leftColorIdx = sprefs.getInt(getString(R.string.blockstacker_config_settings_lefteyecolor_idx), 0);
        rightColorIdx = sprefs.getInt(getString(R.string.blockstacker_config_settings_righteyecolor_idx), 1);
        leftSat = sprefs.getInt(getString(R.string.blockstacker_config_settings_left_sat), 100);
        rightSat = sprefs.getInt(getString(R.string.blockstacker_config_settings_right_sat), 100);
        leftLight = sprefs.getInt(getString(R.string.blockstacker_config_settings_left_light), 0);
        rightLight = sprefs.getInt(getString(R.string.blockstacker_config_settings_right_light), 0);
        bgLight = sprefs.getInt(getString(R.string.blockstacker_config_settings_bg_light), 0);
        guideDots = sprefs.getBoolean(getString(R.string.blockstacker_settings_guidedots), true);
        guideLines = sprefs.getBoolean(getString(R.string.blockstacker_settings_guidelines), true);
        guideStrength = sprefs.getInt(getString(R.string.blockstacker_config_settings_guide_strength), 40);
    }

    /**
     * Writes the derived RGB colors under the settings keys read in onPause, plus the raw fields
     * under the config keys read by loadSettings. The guideDots and guideLines parameters hide the
     * fields of the same name; applyPreview passes the fields, so both hold the same values.
     * commit writes synchronously, so onPause reads the latest values.
     */
    private void saveSettings(util.RgbColor activeColor, util.RgbColor staticColor, util.RgbColor bgColor, boolean guideDots, boolean guideLines, util.RgbColor guideColor) {
        SharedPreferences sprefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sprefs.edit();
        editor.putInt(getString(R.string.blockstacker_settings_activeblockeye_idx), activeEye);
        editor.putInt(getString(R.string.blockstacker_settings_activeblockcolor_r), activeColor.red);
        editor.putInt(getString(R.string.blockstacker_settings_activeblockcolor_g), activeColor.green);
        editor.putInt(getString(R.string.blockstacker_settings_activeblockcolor_b), activeColor.blue);
        editor.putInt(getString(R.string.blockstacker_settings_staticblockcolor_r), staticColor.red);
        editor.putInt(getString(R.string.blockstacker_settings_staticblockcolor_g), staticColor.green);
        editor.putInt(getString(R.string.blockstacker_settings_staticblockcolor_b), staticColor.blue);
        editor.putInt(getString(R.string.blockstacker_settings_bgcolor_r), bgColor.red);
        editor.putInt(getString(R.string.blockstacker_settings_bgcolor_g), bgColor.green);
        editor.putInt(getString(R.string.blockstacker_settings_bgcolor_b), bgColor.blue);
        editor.putBoolean(getString(R.string.blockstacker_settings_guidedots), guideDots);
        editor.putBoolean(getString(R.string.blockstacker_settings_guidelines), guideLines);
        editor.putInt(getString(R.string.blockstacker_settings_guidecolor_r), guideColor.red);
        editor.putInt(getString(R.string.blockstacker_settings_guidecolor_g), guideColor.green);
        editor.putInt(getString(R.string.blockstacker_settings_guidecolor_b), guideColor.blue);
        editor.putInt(getString(R.string.blockstacker_config_settings_lefteyecolor_idx), leftColorIdx);
        editor.putInt(getString(R.string.blockstacker_config_settings_righteyecolor_idx), rightColorIdx);
        editor.putInt(getString(R.string.blockstacker_config_settings_left_sat), leftSat);
        editor.putInt(getString(R.string.blockstacker_config_settings_left_light), leftLight);
        editor.putInt(getString(R.string.blockstacker_config_settings_right_sat), rightSat);
        editor.putInt(getString(R.string.blockstacker_config_settings_right_light), rightLight);
        editor.putInt(getString(R.string.blockstacker_config_settings_bg_light), bgLight);
        editor.putInt(getString(R.string.blockstacker_config_settings_guide_strength), guideStrength);
        editor.commit();
    }

    @Override
    public void onGuideConfigChanged(boolean showDots, boolean showLines, int strength) {
        guideDots = showDots;
        guideLines = showLines;
        guideStrength = strength;
        applyPreview();
    }

    @Override
    public void onColorsChanged(int leftSaturation, int rightSaturation,
                                int leftLightness, int rightLightness,
                                int backgroundLightness) {
        leftSat = leftSaturation;
        rightSat = rightSaturation;
        leftLight = leftLightness;
        rightLight = rightLightness;
        bgLight = backgroundLightness;
        applyPreview();
    }

    @Override
    public void onSelectionChanged(int eyeIdx, int leftIdx, int rightIdx) {
        activeEye = eyeIdx;
        leftColorIdx = leftIdx;
        rightColorIdx = rightIdx;
        applyPreview();
    }

    @Override
    public void onGameLoaded() {
        applyPreview();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //not used
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //not used
    }

    public void onPageChangeFinished(int i) {
        //not used
    }

    public void onPageChangeStarted(int i) {
        //not used
    }

    /**
     * Recomputes every color from the fields, sends them to the page, and then saves the result. A
     * change on any settings page therefore reaches both the preview and storage at once.
     */
    private void applyPreview() {
        //apply the background color to the web view - send a "setBGColor" message to the view
        float bgLevel = (bgLight / 100.0f) * 0.5f;
        // The background can reach only half brightness. For example bgLight 100 gives bgLevel 0.5
        // and bgByte round(127.5) = 128, while bgLight 0 gives black.
        int bgByte = Math.round(bgLevel * 255.0f);
        util.RgbColor bgcolor = new util.RgbColor(bgByte,bgByte,bgByte);
        WebViewScripts.evaluate(mWebView, "setBGColor(" + bgcolor.toJsString() + ");");
        // apply the guide color to the web view
        int guideByte = ColorMath.percentToIntRange(guideStrength, bgByte, 255);
        util.RgbColor guideColor = new util.RgbColor(guideByte, guideByte, guideByte);
        // When the guide gray comes out equal to the background it could not be seen, so dots and
        // lines are hidden even if they are turned on. The color is still sent either way.
        boolean guideEnabled = guideByte != bgByte;
        WebViewScripts.evaluate(mWebView, "setGuideColor(" + guideColor.toJsString()
                + ");setGuideDotsVisible(" + (guideDots && guideEnabled)
                + ");setGuideLinesVisible(" + (guideLines && guideEnabled) + ");");
        // apply the active and static block colors to the web view
        float minSatLevel = Math.min(bgLevel + 0.1f, 1.0f);
        // The light level's ends are the background and the saturated level.
        float satLevel = ColorMath.percentToRange(leftSat, minSatLevel, 1.0f);
        // Worked example with bgLight 0, leftSat 50 and leftLight 50: minSatLevel is 0.1 and
        // satLevel is 0.55, so lightLevel is 0.275. That gives leftSatByte 140 and leftLightByte
        // 70.
        float lightLevel = ColorMath.percentToRange(leftLight, bgLevel, satLevel);
        int leftSatByte = Math.round(satLevel * 255.0f);
        int leftLightByte = Math.round(lightLevel * 255.0f);
        // satLevel and lightLevel are reused for the right eye.
        satLevel = ColorMath.percentToRange(rightSat, minSatLevel, 1.0f);
        lightLevel = ColorMath.percentToRange(rightLight, bgLevel, satLevel);
        int rightSatByte = Math.round(satLevel * 255.0f);
        int rightLightByte = Math.round(lightLevel * 255.0f);
        util.RgbColor leftColor, rightColor, staticColor, activeColor;
        // This values array must line up with the spinner entries in ColorConfigFragment and hold
        // only the names that colorFromName handles. Stored indices are used without a range
        // check.
        String[] colorsArray = getResources().getStringArray(R.array.shared_color_config_colors_array_values);
        String leftColorStr = colorsArray[leftColorIdx];
        String rightColorStr = colorsArray[rightColorIdx];
        leftColor = colorFromName(leftColorStr, leftSatByte, leftLightByte);
        rightColor = colorFromName(rightColorStr, rightSatByte, rightLightByte);

        // Eye index 0 makes the left eye's color the moving block, and any other value makes it
        // the right eye's.
        if (activeEye == 0) {
            activeColor = leftColor;
            staticColor = rightColor;
        } else {
            staticColor = leftColor;
            activeColor = rightColor;
        }
        WebViewScripts.evaluate(mWebView, "setActiveBlockColor(" + activeColor.toJsString() + ");");
        WebViewScripts.evaluate(mWebView, "setStaticBlockColor("+ staticColor.toJsString() +");");
        // Sent after all the color setters, so the redraw uses the new background, guide and block
        // colors.
        WebViewScripts.evaluate(mWebView, "drawEverything();");
        saveSettings(activeColor, staticColor, bgcolor, guideDots, guideLines, guideColor);
    }

    /**
     * Builds one indicator dot per pager page and marks the first as selected, to match the
     * pager's initial page. It needs pagerAdapter and dotsLayout set first, and at least one page
     * for dots[0]. All unselected dots share one Drawable instance.
     */
    private void setupPageDots() {
        pageCount = pagerAdapter.getCount();
        dots = new ImageView[pageCount];
        Drawable dotDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);
        for (int i = 0; i < pageCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(dotDrawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4,0,4,0);
            dotsLayout.addView(dots[i], params);
        }
        dots[0].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockstacker_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        mWebView = (WebView) findViewById(R.id.blockstackerconfig);
        mWebView.addJavascriptInterface(new BlockStackerJsBridge(this), "Android");
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        mWebView.loadUrl("file:///android_asset/blockstacker/blockstackerconfig.html");
        mViewPager = (ViewPager)findViewById(R.id.blockstackerconfigpager);
        mViewPager.addOnPageChangeListener(this);
        pagerAdapter = new BlockStackerPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        dotsLayout = (LinearLayout)findViewById(R.id.viewPagerCountDots);
        setupPageDots();
        loadSettings();
        // Hardware volume keys then adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //log the saved color settings
        SharedPreferences sprefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        util.RgbColor savedActiveColor = new util.RgbColor();
        util.RgbColor savedStaticColor = new util.RgbColor();
        util.RgbColor savedBGColor = new util.RgbColor();
        util.RgbColor savedGuideColor = new util.RgbColor();
        savedActiveColor.red = sprefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_r), res.getInteger(R.integer.default_blockstacker_activeblockcolor_r));
        savedActiveColor.green = sprefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_g), res.getInteger(R.integer.default_blockstacker_activeblockcolor_g));
        savedActiveColor.blue = sprefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_b), res.getInteger(R.integer.default_blockstacker_activeblockcolor_b));
        savedStaticColor.red = sprefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_r), res.getInteger(R.integer.default_blockstacker_staticblockcolor_r));
        savedStaticColor.green = sprefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_g), res.getInteger(R.integer.default_blockstacker_staticblockcolor_g));
        savedStaticColor.blue = sprefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_b), res.getInteger(R.integer.default_blockstacker_staticblockcolor_b));
        savedBGColor.red = sprefs.getInt(getString(R.string.blockstacker_settings_bgcolor_r), res.getInteger(R.integer.default_blockstacker_bgcolor_r));
        savedBGColor.green = sprefs.getInt(getString(R.string.blockstacker_settings_bgcolor_g), res.getInteger(R.integer.default_blockstacker_bgcolor_g));
        savedBGColor.blue = sprefs.getInt(getString(R.string.blockstacker_settings_bgcolor_b), res.getInteger(R.integer.default_blockstacker_bgcolor_b));
        savedGuideColor.red = sprefs.getInt(getString(R.string.blockstacker_settings_guidecolor_r), res.getInteger(R.integer.default_blockstacker_guidecolor_r));
        savedGuideColor.green = sprefs.getInt(getString(R.string.blockstacker_settings_guidecolor_g), res.getInteger(R.integer.default_blockstacker_guidecolor_g));
        savedGuideColor.blue = sprefs.getInt(getString(R.string.blockstacker_settings_guidecolor_b), res.getInteger(R.integer.default_blockstacker_guidecolor_b));
        logging.AnalyticsLogger.logBlockStackerConfigureColors(
                savedActiveColor.toString(),
                savedStaticColor.toString(),
                savedBGColor.toString(),
                guideDots,
                guideLines,
                savedGuideColor.toString());
    }

    @Override
    public void onPageSelected(int i) {
        Drawable dotDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);

        for (int idx = 0; idx < pageCount; idx++) {
            dots[idx].setImageDrawable(dotDrawable);
        }
        dots[i].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
    }
}
