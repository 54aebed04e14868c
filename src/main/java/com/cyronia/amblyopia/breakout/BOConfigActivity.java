/*
 * Runs the breakout color-setup screen. A pager of fragments lets the user choose which eye sees
 * the ball, each eye's color, saturation and lightness, the background lightness and the grid
 * strength, while an endless autoplaying sample game shows the result. Stored inputs are read once
 * in onCreate, then turned into game colors by applyColors. applyColors runs again after every
 * fragment callback and writes both the raw inputs and the derived colors back to one preference
 * file. Dots under the pager mark the current page, and onPause logs the stored colors.
 */
package com.cyronia.amblyopia.breakout;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import common.ActivityHelper;
import common.ConfigPagerAdapter;
import logging.AnalyticsLogger;
import util.Assertions;
import util.ColorMath;
import util.RgbColor;

/**
 * Serves as the page-change listener for its own pager and as the callback target for the three
 * config fragments, so every user edit arrives here as a method call.
 */
public class BOConfigActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, BallEyeColorFragment.BallEyeColorListener,
        EyeColorAdjustFragment.ColorAdjustListener, GridStrengthFragment.GridStrengthListener
{
    private ViewPager pager;
    private ConfigPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private ImageView[] pageDots;
    private BreakoutView gameView;
    private BreakoutSettings gameSettings;
    /**
     * Cached from the adapter in setupPageDots and used as the loop bound when dots are redrawn.
     */
    private int pageCount;

    /**
     * Raw config inputs. ballEyeIdx 0 puts the ball on the left eye's color. The two color indexes
     * point into the shared color-name array, and the remaining ints are percent values that
     * applyColors scales.
     */
    private int ballEyeIdx;
    private int leftEyeColorIdx;
    private int rightEyeColorIdx;
    private int leftSaturation;
    private int rightSaturation;
    private int leftLight;
    private int rightLight;
    private int backgroundLight;
    private int gridStrength;

    private FrameLayout sampleGameFrame;

    /**
     * Fixes the sample game's behaviour: a small 3 by 5 brick grid, constant speeds, a straight-up
     * launch with no jitter, autoplay, endless play and no score, lives or sound. The sample
     * therefore runs by itself and only its colors change.
     */
    private void applyGameSettings()
    {
        gameSettings.setBrickGrid(3, 5);
        gameSettings.setBallSpeed(2.0f);
        gameSettings.setPaddleSpeed(2.0f);
        gameSettings.setSpeedIncrease(0.0f);
        gameSettings.setStartLevel(1);
        gameSettings.setStartDelay(200);
        gameSettings.setRespawnDelay(200);
        gameSettings.setBallDirection(0.0f, -1.0f);
        gameSettings.setBallAngleJitter(0.0f);
        gameSettings.setAutoPlay(true);
        gameSettings.setEndless(true);
        gameSettings.setShowScore(false);
        gameSettings.setShowLives(false);
        gameSettings.setSoundEnabled(false);

        gameSettings.apply();

        ActivityHelper.setEnabled(false);
    }

    /**
     * Builds a color where the named hues get highComponent and the rest get lowComponent. For
     * example, "Yellow" with 255 and 0 gives (255, 255, 0).
     */
    private RgbColor colorForName(String name, int highComponent, int lowComponent)
    {
        switch (name)
        {
            case "Red": {
                return new RgbColor(highComponent, lowComponent, lowComponent);
            }
            case "Green": {
                return new RgbColor(lowComponent, highComponent, lowComponent);
            }
            case "Blue": {
                return new RgbColor(lowComponent, lowComponent, highComponent);
            }
            case "Yellow": {
                return new RgbColor(highComponent, highComponent, lowComponent);
            }
            case "Cyan": {
                return new RgbColor(lowComponent, highComponent, highComponent);
            }
            case "Magenta": {
                return new RgbColor(highComponent, lowComponent, highComponent);
            }
        }

        // An unrecognised name reaches here. If Assertions.fail returns, black is used.
        Assertions.fail();

        return new RgbColor(0, 0, 0);
    }

    private void loadSettings()
    {
        // Defaults apply when a key is absent. Left uses color index 0 and right uses index 1, so
        // the two eyes start on different colors, with full saturation, zero lightness and grid
        // strength 20.
        SharedPreferences settingsPref = getSharedPreferences(getString(R.string.breakout_preference_file_key), MODE_PRIVATE);

        ballEyeIdx = settingsPref.getInt(getString(R.string.breakout_settings_balleye_idx), 0);
        leftEyeColorIdx = settingsPref.getInt(getString(R.string.breakout_config_settings_lefteyecolor_idx), 0);
        rightEyeColorIdx = settingsPref.getInt(getString(R.string.breakout_config_settings_righteyecolor_idx), 1);
        leftSaturation = settingsPref.getInt(getString(R.string.breakout_config_settings_left_sat), 100);
        rightSaturation = settingsPref.getInt(getString(R.string.breakout_config_settings_right_sat), 100);
        leftLight = settingsPref.getInt(getString(R.string.breakout_config_settings_left_light), 0);
        rightLight = settingsPref.getInt(getString(R.string.breakout_config_settings_right_light), 0);
        backgroundLight = settingsPref.getInt(getString(R.string.breakout_config_settings_bg_light), 0);
        gridStrength = settingsPref.getInt(getString(R.string.breakout_config_settings_grid_strength), 20);
    }

    /**
     * Derives every game color from the raw fields, pushes the colors into gameSettings and
     * persists them. Each field must already hold its loaded or updated value.
     */
    private void applyColors()
    {
        float grayIntensityFraction = 0.5f;
        // Background lightness is capped at half of full gray. For example, 100 gives round(1.0 *
        // 255 * 0.5) = 128, and 0 gives black.
        int bg = Math.round(((float)backgroundLight / 100.0f) * 255.0f * grayIntensityFraction);
        RgbColor bgGray = new RgbColor(bg, bg, bg);

        // The grid level is taken between the background level and white, so it starts from the
        // background gray rather than from black.
        int gridIntensity = ColorMath.percentToIntRange(gridStrength, bg, 255);
        RgbColor gridGray = new RgbColor(gridIntensity, gridIntensity, gridIntensity);

        float minSaturation = 0.1f; // need some amount of each color to get something sensible
        float realLeftSaturation = ColorMath.percentToRange(leftSaturation, minSaturation, 1.0f);
        float realLeftBrightness = ColorMath.percentToRange(leftLight, 0.0f, realLeftSaturation);
        // The high component comes straight from the scaled saturation. At full saturation it is
        // 255, and at the 0.1 floor it is round(25.5) = 26. The low component's range is capped by
        // that same saturation value.
        int leftHighComponent = Math.round(255.0f * realLeftSaturation);
        int leftLowComponent = Math.round(255.0f * realLeftBrightness);

        float realRightSaturation = ColorMath.percentToRange(rightSaturation, minSaturation, 1.0f);
        float realRightBrightness = ColorMath.percentToRange(rightLight, 0.0f, realRightSaturation);
        int rightHighComponent = Math.round(255.0f * realRightSaturation);
        int rightLowComponent = Math.round(255.0f * realRightBrightness);

        Resources res = getResources();
        String[] colorNames = res.getStringArray(R.array.shared_color_config_colors_array_values);

        // Both indexes must lie inside the color-name array, or the lookup throws.
        String leftColorName = colorNames[leftEyeColorIdx];
        String rightColorName = colorNames[rightEyeColorIdx];

        RgbColor leftRgb = colorForName(leftColorName, leftHighComponent, leftLowComponent);
        RgbColor rightRgb = colorForName(rightColorName, rightHighComponent, rightLowComponent);

        RgbColor ball;
        RgbColor paddle;

        // Any value other than 0 sends the ball to the right eye's color and the paddle to the
        // left.
        if (ballEyeIdx == 0)
        {
            ball = leftRgb;
            paddle = rightRgb;
        }
        else
        {
            ball = rightRgb;
            paddle = leftRgb;
        }

        gameSettings.setBackgroundColor(bgGray);
        gameSettings.setGridColor(gridGray);

        gameSettings.setBallColor(ball);
        gameSettings.setPaddleColor(paddle);
        // Bricks reuse the paddle color, so the ball is the only object in the other eye's color.
        gameSettings.setBrickColor(paddle);

        // Saving happens on every change, including the first call from onCreate, so the stored
        // colors track whatever the sample game shows.
        saveSettings(ball, paddle, bgGray, gridGray);
    }

    /**
     * Writes two groups of keys. The derived RGB values are the ones onPause reads back, and the
     * raw inputs let loadSettings rebuild this screen's state next time.
     */
    private void saveSettings(RgbColor ball, RgbColor paddle, RgbColor background, RgbColor gridColor)
    {
        SharedPreferences settingsPref = getSharedPreferences(getString(R.string.breakout_preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsPref.edit();

        editor.putInt(getString(R.string.breakout_settings_balleye_idx), ballEyeIdx);

        editor.putInt(getString(R.string.breakout_settings_ballcolor_r), ball.red);
        editor.putInt(getString(R.string.breakout_settings_ballcolor_g), ball.green);
        editor.putInt(getString(R.string.breakout_settings_ballcolor_b), ball.blue);

        editor.putInt(getString(R.string.breakout_settings_paddlecolor_r), paddle.red);
        editor.putInt(getString(R.string.breakout_settings_paddlecolor_g), paddle.green);
        editor.putInt(getString(R.string.breakout_settings_paddlecolor_b), paddle.blue);

        editor.putInt(getString(R.string.breakout_settings_bgcolor_r), background.red);
        editor.putInt(getString(R.string.breakout_settings_bgcolor_g), background.green);
        editor.putInt(getString(R.string.breakout_settings_bgcolor_b), background.blue);

        editor.putInt(getString(R.string.breakout_settings_gridcolor_r), gridColor.red);
        editor.putInt(getString(R.string.breakout_settings_gridcolor_g), gridColor.green);
        editor.putInt(getString(R.string.breakout_settings_gridcolor_b), gridColor.blue);

        // Raw config inputs, read back by loadSettings()
        editor.putInt(getString(R.string.breakout_config_settings_lefteyecolor_idx), leftEyeColorIdx);
        editor.putInt(getString(R.string.breakout_config_settings_righteyecolor_idx), rightEyeColorIdx);
        editor.putInt(getString(R.string.breakout_config_settings_left_sat), leftSaturation);
        editor.putInt(getString(R.string.breakout_config_settings_left_light), leftLight);
        editor.putInt(getString(R.string.breakout_config_settings_right_sat), rightSaturation);
        editor.putInt(getString(R.string.breakout_config_settings_right_light), rightLight);
        editor.putInt(getString(R.string.breakout_config_settings_bg_light), backgroundLight);
        editor.putInt(getString(R.string.breakout_config_settings_grid_strength), gridStrength);

        // commit writes synchronously, so the values are stored before the fragment callback that
        // triggered them returns.
        editor.commit();
    }

    /**
     * Makes one dot per adapter page and highlights the first. This needs at least one page, since
     * index 0 is set unconditionally.
     */
    private void setupPageDots()
    {
        pageCount = pagerAdapter.getCount();
        pageDots = new ImageView[pageCount];

        Drawable nonselectedItem_dot = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);

        for (int i = 0; i < pageCount; i++)
        {
            pageDots[i] = new ImageView(this);
            pageDots[i].setImageDrawable(nonselectedItem_dot);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so the gap between dots does not scale with
            // screen density.
            params.setMargins(4, 0, 4, 0);

            dotsLayout.addView(pageDots[i], params);
        }

        Drawable selectedItem_dot = ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null);
        pageDots[0].setImageDrawable(selectedItem_dot);
    }


    /**
     * Each fragment callback overwrites only the fields it owns and then recomputes all colors, so
     * the other fields keep their current values.
     */
    @Override
    public void onColorsChanged(int newLeftSaturation, int newRightSaturation, int newLeftLum, int newRightLum, int newBackgroundLum)
    {
        leftSaturation = newLeftSaturation;
        rightSaturation = newRightSaturation;
        leftLight = newLeftLum;
        rightLight = newRightLum;
        backgroundLight = newBackgroundLum;

        applyColors();
    }

    /**
     * A change of eye or color index takes effect through the same full recompute and save.
     */
    @Override
    public void onSelectionChanged(int newBallEyeIdx, int newLeftEyeColorIdx, int newRightEyeColorIdx)
    {
        ballEyeIdx = newBallEyeIdx;
        leftEyeColorIdx = newLeftEyeColorIdx;
        rightEyeColorIdx = newRightEyeColorIdx;

        applyColors();
    }

    /**
     * Grid strength alone changes, but applyColors still rebuilds and stores every color.
     */
    @Override
    public void onGridStrengthChanged(int newGridStrength)
    {
        gridStrength = newGridStrength;

        applyColors();
    }

    /**
     * The order matters. The adapter must exist before setupPageDots reads its page count.
     * gameSettings must be created before it is configured. loadSettings must run before
     * applyColors, and both must run before the view is built, so the settings object already
     * holds the user's colors when BreakoutView receives it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boconfig);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        pager = findViewById(R.id.boconfigpager);
        pager.addOnPageChangeListener(this);

        pagerAdapter = new ConfigPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        dotsLayout = findViewById(R.id.viewPagerCountDots);
        setupPageDots();

        ActivityHelper.setup(this);

        LevelConfigs.ConfigHandle levelConfig = LevelConfigs.load(this);

        gameSettings = new BreakoutSettings();
        applyGameSettings();
        loadSettings();
        applyColors();

        gameView = new BreakoutView(this, gameSettings, levelConfig);

        sampleGameFrame =  findViewById(R.id.SampleGameViewFrameLayout);
        sampleGameFrame.addView(gameView);

        // Makes the hardware volume keys act on the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    @Override
    protected void onPause()
    {
        super.onPause();

        // Log the stored colors, falling back to the resource defaults
        SharedPreferences settingsPref = getSharedPreferences(getString(R.string.breakout_preference_file_key), MODE_PRIVATE);

        RgbColor ball = new RgbColor();
        RgbColor paddle = new RgbColor();
        RgbColor background = new RgbColor();
        RgbColor grid = new RgbColor();

        Resources res = getResources();

        ball.red = settingsPref.getInt(getString(R.string.breakout_settings_ballcolor_r), res.getInteger(R.integer.default_breakout_ballcolor_r));
        ball.green = settingsPref.getInt(getString(R.string.breakout_settings_ballcolor_g), res.getInteger(R.integer.default_breakout_ballcolor_g));
        ball.blue = settingsPref.getInt(getString(R.string.breakout_settings_ballcolor_b), res.getInteger(R.integer.default_breakout_ballcolor_b));

        paddle.red = settingsPref.getInt(getString(R.string.breakout_settings_paddlecolor_r), res.getInteger(R.integer.default_breakout_paddlecolor_r));
        paddle.green = settingsPref.getInt(getString(R.string.breakout_settings_paddlecolor_g), res.getInteger(R.integer.default_breakout_paddlecolor_g));
        paddle.blue = settingsPref.getInt(getString(R.string.breakout_settings_paddlecolor_b), res.getInteger(R.integer.default_breakout_paddlecolor_b));

        background.red = settingsPref.getInt(getString(R.string.breakout_settings_bgcolor_r), res.getInteger(R.integer.default_breakout_bgcolor_r));
        background.green = settingsPref.getInt(getString(R.string.breakout_settings_bgcolor_g), res.getInteger(R.integer.default_breakout_bgcolor_g));
        background.blue = settingsPref.getInt(getString(R.string.breakout_settings_bgcolor_b), res.getInteger(R.integer.default_breakout_bgcolor_b));

        grid.red = settingsPref.getInt(getString(R.string.breakout_settings_gridcolor_r), res.getInteger(R.integer.default_breakout_gridcolor_r));
        grid.green = settingsPref.getInt(getString(R.string.breakout_settings_gridcolor_g), res.getInteger(R.integer.default_breakout_gridcolor_g));
        grid.blue = settingsPref.getInt(getString(R.string.breakout_settings_gridcolor_b), res.getInteger(R.integer.default_breakout_gridcolor_b));

        AnalyticsLogger.logBrickAwayConfigureColors(
            ball.toString(),
            paddle.toString(),
            background.toString(),
            grid.toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        Drawable nonselectedItem_dot = ResourcesCompat.getDrawable(getResources(), R.drawable.nonselecteditem_dot, null);

        for (int i = 0; i < pageCount; i++)
        {
            pageDots[i].setImageDrawable(nonselectedItem_dot);
        }

        Drawable selectedItem_dot = ResourcesCompat.getDrawable(getResources(), R.drawable.selecteditem_dot, null);
        pageDots[position].setImageDrawable(selectedItem_dot);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
