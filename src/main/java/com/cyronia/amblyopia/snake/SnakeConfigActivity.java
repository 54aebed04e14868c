/*
 * Hosts the snake settings screen: a pager of config fragments with a dot indicator, shown above a
 * live SnakeConfigView preview. Each fragment callback stores its values in fields and, except for
 * speed, calls applySettings. applySettings turns the percentages and colour indices into snake,
 * food and background RGB colours, pushes them and the guide and wall flags to the preview, and
 * writes both the raw inputs and the derived colours to one preferences file. Speed goes straight
 * to the view and is saved on its own by saveMoveDelay. onCreate loads preferences before the
 * first applySettings, onResume starts the preview animation, and onPause stops it and logs the
 * saved colours.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.cyronia.amblyopia.R;

import util.ColorMath;
import util.RgbColor;
import util.Assertions;
import logging.AnalyticsLogger;
import androidx.core.content.res.ResourcesCompat;

public class SnakeConfigActivity extends androidx.appcompat.app.AppCompatActivity implements androidx.viewpager.widget.ViewPager.OnPageChangeListener,
        SnakeEyeConfigFragment.SnakeEyeListener, ColorConfigFragment.ColorListener, GuidesConfigFragment.GuidesListener, SpeedConfigFragment.SpeedListener
{
    @Override
    public void onWallsChanged(boolean showwalls) {
        // applySettings both pushes this flag to the preview and saves it with every other
        // setting.
        wallsEnabled = showwalls;
        applySettings();
    }

    private SnakeConfigView snakeView;
    private androidx.viewpager.widget.ViewPager viewPager;
    private SnakePagerAdapter pagerAdapter;
    /**
     * One indicator image per adapter page; dotCount is taken from pagerAdapter.getCount() at
     * setup and bounds the loop in onPageSelected.
     */
    private LinearLayout dotsContainer;
    private int dotCount;
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle states) {
        super.onCreate(states);
        setContentView(R.layout.activity_snake_config);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        snakeView = findViewById(R.id.snakeconfig);
        viewPager = findViewById(R.id.snakeconfigpager);
        viewPager.addOnPageChangeListener(this);
        pagerAdapter = new SnakePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        dotsContainer = (LinearLayout)findViewById(R.id.viewPagerCountDots);

        setupDots();

        // loadSettings must run before applySettings and before setMoveDelay below, because both
        // read the fields it fills. applySettings writes every colour setting straight back, so
        // the defaults are persisted on first launch.
        loadSettings();
        applySettings();

        // The view starts in mode 0, where tick returns at once, so this only sets the interval.
        // start() then lays out the initial snake and food, and onResume starts the animation.
        snakeView.setMoveDelay(moveDelay);
        snakeView.start();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds one ImageView per page, all sharing a single non-selected drawable, then marks
     * dots[0] as selected to match the ViewPager's default first page. Needs at least one page,
     * since dots[0] is read unconditionally.
     */
    private void setupDots()
    {
        dotCount = pagerAdapter.getCount();

        dots = new ImageView[dotCount];

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);
        for (int i = 0; i < dotCount; i++) {

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(drawable);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, four on each side.
            params.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dots[i], params);
        }

        dots[0].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // a page was selected: highlight its dot
    @Override
    public void onPageSelected(int position) {
        // Resets every dot rather than tracking the previously selected one, then highlights
        // position, which must be below dotCount.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);
        for (int i = 0; i < dotCount; i++) {
            dots[i].setImageDrawable(drawable);
        }

        dots[position].setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null));
    }

    /**
     * The named hue's primary channels take the saturation value and the other channels take the
     * lightness value. For example, "Yellow" with saturation 255 and lightness 64 gives (255, 255,
     * 64), and equal saturation and lightness give a grey. An unrecognised name calls
     * Assertions.fail(); if that returns, black is used.
     */
    private RgbColor createColor(String name, int saturation, int lightness)
    {
        RgbColor c = null;
        switch (name)
        {
            case "Red":
                c = new RgbColor(saturation, lightness, lightness);
                break;
            case "Green":
                c = new RgbColor(lightness, saturation, lightness);
                break;
            case "Blue":
                c = new RgbColor(lightness, lightness, saturation);
                break;
            case "Magenta":
                c = new RgbColor(saturation, lightness, saturation);
                break;
            case "Cyan":
                c = new RgbColor(lightness, saturation, saturation);
                break;
            case "Yellow":
                c = new RgbColor(saturation, saturation, lightness);
                break;
            default:
                Assertions.fail();
                c = new RgbColor(0, 0, 0);
                break;
        }

        return c;
    }

    /**
     * Reads only the raw inputs, not the derived colours. Absent keys fall back to these defaults:
     * eye index 0, left colour index 0 and right 1, both saturations 100, both lightnesses 0,
     * background 50, guides and walls on, random and twinkling guides off, and a 600 ms move
     * delay.
     */
    private void loadSettings()
    {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

        eyeIdx = preferences.getInt(getString(R.string.snake_settings_snakeeye_idx), 0);

        leftEyeColorIdx = preferences.getInt(getString(R.string.snake_config_settings_lefteyecolor_idx), 0);
        rightEyeColorIdx = preferences.getInt(getString(R.string.snake_config_settings_righteyecolor_idx), 1);

        leftSaturation = preferences.getInt(getString(R.string.snake_config_settings_left_sat), 100);
        rightSaturation = preferences.getInt(getString(R.string.snake_config_settings_right_sat), 100);
        leftLight = preferences.getInt(getString(R.string.snake_config_settings_left_light), 0);
        rightLight = preferences.getInt(getString(R.string.snake_config_settings_right_light), 0);
        bgLight =  preferences.getInt(getString(R.string.snake_config_settings_bg_light), 50);

        guidesEnabled = preferences.getBoolean(getString(R.string.snake_settings_guides), true);
        randomizeGuides = preferences.getBoolean(getString(R.string.snake_settings_randomize_guides), false);
        twinklingGuides = preferences.getBoolean(getString(R.string.snake_settings_twinkling_guides), false);
        wallsEnabled = preferences.getBoolean(getString(R.string.snake_settings_walls), true);

        moveDelay = preferences.getLong(getString(R.string.snake_settings_movedelay), 600);
    }

    /**
     * 0 gives the snake the left-eye colour and the food the right-eye colour; any other value
     * swaps them.
     */
    private int eyeIdx;

    /**
     * Indices into the shared_color_config_colors_array_values string array.
     */
    private int leftEyeColorIdx;
    private int rightEyeColorIdx;
    /**
     * Percent settings that applySettings maps through ColorMath.percentToRange.
     */
    private int leftSaturation;
    private int rightSaturation;
    private int leftLight;
    private int rightLight;
    private int bgLight; // 0-100%

    private boolean guidesEnabled;
    private boolean randomizeGuides;
    private boolean twinklingGuides;
    private boolean wallsEnabled;

    /**
     * Recomputes every preview colour from the fields, pushes the colours and flags to snakeView,
     * then saves everything. Each fragment callback therefore only updates its fields and calls
     * this.
     */
    private void applySettings()
    {
        // Caps the background at half brightness, whatever bgLight is.
        final float maxBgLight = 0.5f;

        // combine the relative bg light setting with the absolute bg setting to get the real bg light
        float bgLightNormalized = (((float) bgLight)/100.0f);
        // Example: bgLight 50 gives 0.5 * 0.5 = 0.25, so bgValue = round(63.75) = 64. bgLight 100
        // gives at most round(127.5) = 128.
        float bgLightAdjusted = bgLightNormalized * maxBgLight;
        int bgValue = Math.round(bgLightAdjusted * 255);

        RgbColor bgColor = new RgbColor(bgValue, bgValue, bgValue);

        snakeView.setBGColor(bgColor.toArgb());

        // Keeps the eye colours' lower bound 0.1 above the background level, for example 0.35 when
        // bgLight is 50. The 1.0 cap cannot bind while bgLight stays within 0 to 100, because the
        // background then tops out at 0.5.
        final float minBrightness = Math.min(bgLightAdjusted + 0.1f, 1.0f);

        float leftSlope;

        // The result is scaled by 255 below and becomes the primary-channel value in createColor.
        leftSlope = ColorMath.percentToRange(leftSaturation, minBrightness, 1);

        // Interpolated between the background level and the saturation value. It is reused for
        // the right eye.
        float lightness = ColorMath.percentToRange(leftLight, bgLightAdjusted, leftSlope);

        // For example, a level of 0.35 becomes round(89.25) = 89.
        int leftSat = Math.round(leftSlope * 255);
        int leftLightnessMapped = Math.round(lightness * 255);

        // The right eye uses the same minBrightness and background floor, so both eyes are
        // measured against one background level.
        float rightSlope = ColorMath.percentToRange(rightSaturation, minBrightness, 1);

        lightness = ColorMath.percentToRange(rightLight, bgLightAdjusted, rightSlope);

        int rightSat = Math.round(rightSlope * 255);
        int rightLightnessMapped = Math.round(lightness * 255);

        // The stored colour indices must lie within this array, or the lookups below throw
        // ArrayIndexOutOfBoundsException.
        String[] colorValues = getResources().getStringArray(R.array.shared_color_config_colors_array_values);

        String leftColorName = colorValues[leftEyeColorIdx];
        String rightColorName = colorValues[rightEyeColorIdx];

        RgbColor colorLeft = createColor(leftColorName, leftSat, leftLightnessMapped);
        RgbColor colorRight = createColor(rightColorName, rightSat, rightLightnessMapped);

        RgbColor snakeColor;
        RgbColor foodColor;

        if (eyeIdx == 0)
        {
            snakeColor = colorLeft;
            foodColor = colorRight;
        }
        else
        {
            snakeColor = colorRight;
            foodColor = colorLeft;
        }

        snakeView.setColors(snakeColor, foodColor);
        snakeView.setGuides(guidesEnabled);
        snakeView.setRandomGuides(randomizeGuides);
        snakeView.setTwinklingGuides(twinklingGuides);
        snakeView.setWalls(wallsEnabled);

        // Saves the derived RGB components so onPause can read them back, together with the raw
        // inputs that loadSettings reloads.
        saveSettings(snakeColor, foodColor, bgColor, guidesEnabled, randomizeGuides, twinklingGuides, wallsEnabled);
    }

    /**
     * saveSettings never writes the delay, so it is stored here, together with move_progress under
     * its own key. This class reads back only the delay.
     */
    private void saveMoveDelay(int move_progress, long move_delay)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong(getString(R.string.snake_settings_movedelay), move_delay);
        editor.putInt(getString(R.string.snake_config_settings_movedelay_progress), move_progress);

        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * All values go through one editor, so they land together in a single commit. The flags come
     * from parameters, while the eye index, colour indices and percentages are read from the
     * fields.
     */
    private void saveSettings(RgbColor snakecolor, RgbColor foodcolor, RgbColor bgcolor, boolean guides, boolean randomize_guides, boolean twinkling_guides, boolean walls)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(getString(R.string.snake_settings_snakeeye_idx), eyeIdx);
        editor.putInt(getString(R.string.snake_settings_snakecolor_r), snakecolor.red);
        editor.putInt(getString(R.string.snake_settings_snakecolor_g), snakecolor.green);
        editor.putInt(getString(R.string.snake_settings_snakecolor_b), snakecolor.blue);

        editor.putInt(getString(R.string.snake_settings_foodcolor_r), foodcolor.red);
        editor.putInt(getString(R.string.snake_settings_foodcolor_g), foodcolor.green);
        editor.putInt(getString(R.string.snake_settings_foodcolor_b), foodcolor.blue);

        editor.putInt(getString(R.string.snake_settings_bgcolor_r), bgcolor.red);
        editor.putInt(getString(R.string.snake_settings_bgcolor_g), bgcolor.green);
        editor.putInt(getString(R.string.snake_settings_bgcolor_b), bgcolor.blue);

        editor.putBoolean(getString(R.string.snake_settings_guides), guides);
        editor.putBoolean(getString(R.string.snake_settings_randomize_guides), randomize_guides);
        editor.putBoolean(getString(R.string.snake_settings_twinkling_guides), twinkling_guides);
        editor.putBoolean(getString(R.string.snake_settings_walls), walls);

        editor.putInt(getString(R.string.snake_config_settings_lefteyecolor_idx), leftEyeColorIdx);
        editor.putInt(getString(R.string.snake_config_settings_righteyecolor_idx), rightEyeColorIdx);

        editor.putInt(getString(R.string.snake_config_settings_left_sat), leftSaturation);
        editor.putInt(getString(R.string.snake_config_settings_left_light), leftLight);
        editor.putInt(getString(R.string.snake_config_settings_right_sat), rightSaturation);
        editor.putInt(getString(R.string.snake_config_settings_right_light), rightLight);
        editor.putInt(getString(R.string.snake_config_settings_bg_light), bgLight);

        editor.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop the preview animation
        snakeView.setMode(0);

        // Reads the colours back from preferences rather than recomputing them. applySettings
        // saves on every change and once in onCreate, so these are the last applied values, and
        // the integer-resource defaults cover only keys that were never written.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

        RgbColor snakeColor = new RgbColor();
        RgbColor foodColor = new RgbColor();
        RgbColor bgcolor = new RgbColor();

        Resources resources = getResources();

        snakeColor.red = sharedPreferences.getInt(getString(R.string.snake_settings_snakecolor_r), resources.getInteger(R.integer.default_snake_snakecolor_r));
        snakeColor.green = sharedPreferences.getInt(getString(R.string.snake_settings_snakecolor_g), resources.getInteger(R.integer.default_snake_snakecolor_g));
        snakeColor.blue = sharedPreferences.getInt(getString(R.string.snake_settings_snakecolor_b), resources.getInteger(R.integer.default_snake_snakecolor_b));

        foodColor.red = sharedPreferences.getInt(getString(R.string.snake_settings_foodcolor_r), resources.getInteger(R.integer.default_snake_foodcolor_r));
        foodColor.green = sharedPreferences.getInt(getString(R.string.snake_settings_foodcolor_g), resources.getInteger(R.integer.default_snake_foodcolor_g));
        foodColor.blue = sharedPreferences.getInt(getString(R.string.snake_settings_foodcolor_b), resources.getInteger(R.integer.default_snake_foodcolor_b));

        bgcolor.red = sharedPreferences.getInt(getString(R.string.snake_settings_bgcolor_r), resources.getInteger(R.integer.default_snake_bgcolor_r));
        bgcolor.green = sharedPreferences.getInt(getString(R.string.snake_settings_bgcolor_g), resources.getInteger(R.integer.default_snake_bgcolor_g));
        bgcolor.blue = sharedPreferences.getInt(getString(R.string.snake_settings_bgcolor_b), resources.getInteger(R.integer.default_snake_bgcolor_b));

        // Runs on every pause, not only when the screen is left, logging the stored colours with
        // the current flags and delay.
        AnalyticsLogger.logSnakeConfigureColors(snakeColor.toString(), foodColor.toString(), bgcolor.toString(), guidesEnabled, randomizeGuides, twinklingGuides, wallsEnabled, moveDelay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // run the preview animation
        snakeView.setMode(2);
    }

    @Override
    public void onGuidesChanged(boolean showguides, boolean randomizeguides, boolean twinklingguides) {
        guidesEnabled = showguides;
        randomizeGuides = randomizeguides;
        twinklingGuides = twinklingguides;

        // This re-saves every setting, not just the guide flags.
        applySettings();
    }

    @Override
    public void onSpeedChanged(int move_progress, long move_delay) {
        // Bypasses applySettings. The view restarts its pending tick with the new interval at
        // once, and saveMoveDelay stores the value.
        moveDelay = move_delay;
        snakeView.setMoveDelay(moveDelay);

        saveMoveDelay(move_progress, move_delay);
    }

    /**
     * Milliseconds between snake steps in the preview; set by loadSettings and onSpeedChanged.
     */
    private long moveDelay;

    @Override
    public void onColorsChanged(int left_sat, int right_sat, int left_light, int right_light, int bg_light) {
        leftSaturation = left_sat;
        rightSaturation = right_sat;

        leftLight = left_light;
        rightLight = right_light;

        bgLight = bg_light;

        applySettings();
    }

    @Override
    public void onSnakeEyeColorsChanged(int snakeEyeIdx, int leftColorIdx, int rightColorIdx) {
        eyeIdx = snakeEyeIdx;
        leftEyeColorIdx = leftColorIdx;
        rightEyeColorIdx = rightColorIdx;

        applySettings();
    }
}
