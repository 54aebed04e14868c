/*
 * Robolectric tests drive the Flappy game and its colour settings screen the way their page would.
 * They call the WebViews' "Android" bridge, read the scripts that the RecordingWebView shadow
 * records, look up the dialogs in the fragment manager, and then check what was written to the
 * flappy preferences file. Each test seeds that file, opens the activity through its lifecycle,
 * calls bridge methods and drains the main looper with idle() so that posted work runs. It then
 * asserts on scripts, dialogs, stats, or the sound and vibration shadows. stat() returns -1 for
 * keys that were never written, so an assertion of -1 means the activity left that stat untouched.
 */
package com.cyronia.amblyopia.flappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testhost.RecordingWebView;

/**
 * RecordingWebView replaces WebView's shadow and collects each evaluated script in order in a
 * list. Tests clear that list so they see only what a later event sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FlappyTest {

    /**
     * Every preference key is resolved through this context's string resources, so the tests read
     * and write the same keys as the activities.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Opens the flappy file with the name resource the game uses, so seeded values reach the
     * activity and its stats come back here.
     */
    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(ctx.getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Arguments alternate between a string-resource id and its int value: putInts(A, 200, B, 0)
     * stores A=200 and B=0. An odd count throws on keysAndValues[i + 1]. commit() writes
     * synchronously, so an activity opened right afterwards reads the values.
     */
    private void putInts(int... keysAndValues) {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            e.putInt(ctx.getString(keysAndValues[i]), keysAndValues[i + 1]);
        }
        e.commit();
    }

    /**
     * Uses -1 as the default so that "never written" can be told apart from a stored 0.
     */
    private long stat(int key) {
        return prefs().getLong(ctx.getString(key), -1);
    }

    /**
     * Saves all four colours, which keeps the first-config intro from showing (compare
     * missingWebGlClosesTheGameWithItsNotice). The values differ from each other, so each colour's
     * position in the recorded scripts can be checked.
     */
    private void saveColours() {
        putInts(R.string.flappy_settings_birdcolor_r, 200, R.string.flappy_settings_birdcolor_g, 0, R.string.flappy_settings_birdcolor_b, 0,
                R.string.flappy_settings_pipecolor_r, 0, R.string.flappy_settings_pipecolor_g, 150, R.string.flappy_settings_pipecolor_b, 0,
                R.string.flappy_settings_bgcolor_r, 10, R.string.flappy_settings_bgcolor_g, 10, R.string.flappy_settings_bgcolor_b, 10,
                R.string.flappy_settings_gridcolor_r, 60, R.string.flappy_settings_gridcolor_g, 60, R.string.flappy_settings_gridcolor_b, 60);
    }

    /** As MainActivity starts it from tile 4. */
    private ActivityController<FlappyActivity> open() {
        Intent intent = new Intent(ctx, FlappyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup() runs create, start and resume. idle() then runs the work those steps posted,
        // such as the colour scripts and any dialog.
        ActivityController<FlappyActivity> controller = Robolectric.buildActivity(FlappyActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Bridge calls post their effects to the main thread, so their results are only visible
        // after this drains every task that is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(FragmentActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static GameJsBridge bridge(WebView webView) {
        // Returns the object the activity registered under the name "Android". The cast fails if a
        // different type is registered.
        return (GameJsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static List<String> scripts(WebView webView) {
        // The shadow's list is live, so clearing it here resets what later assertions see.
        RecordingWebView shadow = Shadow.extract(webView);
        return shadow.scripts;
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Returns null when the fragment is missing or no longer added. That lets tests assert
        // that a dialog was dismissed.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || !f.isAdded() ? null : (AlertDialog) f.getDialog();
    }

    @Test
    public void opensThePageAndSendsTheSavedColours() {
        saveColours();
        FlappyActivity activity = open().get();
        WebView web = webView(activity, R.id.gameWebView);
        assertEquals("file:///android_asset/flappy/flapgame.html", shadowOf(web).getLastLoadedUrl());
        // Each script maps a saved colour: background 10 to the stage, bird 200,0,0, pipe 0,150,0,
        // and grid 60 to the guide, which is shown.
        List<String> colours = Arrays.asList("setStageColor(10,10,10);", "setBirdColor(200,0,0);", "setPipeColor(0,150,0);",
                "setGuideColor(60,60,60);setGuideVisibility(true);");
        assertEquals(colours, scripts(web));

        // The page may load after onResume: its ready call sends the colours again and starts it.
        scripts(web).clear();
        // Must resend the same four colour scripts and then append beginGameTick(), in that order.
        bridge(web).onGameLoaded();
        idle();
        List<String> expected = new ArrayList<>(colours);
        expected.add("beginGameTick();");
        assertEquals(expected, scripts(web));
    }

    @Test
    public void aRunEndsInTheStatsWhenTheScreenIsLeft() {
        saveColours();
        ActivityController<FlappyActivity> controller = open();
        GameJsBridge bridge = bridge(webView(controller.get(), R.id.gameWebView));
        // The jump before onGameStart and the dodge after onGameOver are ignored, so only two
        // jumps and two dodges count. The high score of 2 matches the two dodges in the run.
        bridge.onJump(); // before the run: not counted
        bridge.onGameStart();
        bridge.onJump();
        bridge.onDodge();
        bridge.onJump();
        bridge.onDodge();
        bridge.onGameOver();
        bridge.onDodge(); // after the run: not counted
        idle();
        // Stats are checked only after pause, which is when the activity writes them.
        controller.pause();

        assertEquals(2, stat(R.string.flappy_stat_total_jumps));
        assertEquals(2, stat(R.string.flappy_stat_total_dodges));
        assertEquals(1, stat(R.string.flappy_stat_games_finished));
        assertEquals(2, stat(R.string.flappy_stat_high_score));
        // Only a visit with a run writes the last-played time; compare
        // aVisitWithoutJumpsWritesOnlyItsDuration.
        assertTrue(stat(R.string.flappy_stat_time_last_played_millis_since_epoch) > 0);
    }

    @Test
    public void leavingMidRunCountsTheRunAndRestartsThePage() {
        saveColours();
        ActivityController<FlappyActivity> controller = open();
        WebView web = webView(controller.get(), R.id.gameWebView);
        // The run is started and never ended. Pausing still counts one finished game, a high score
        // of 1 from the single dodge, and sends restartGame() as the last script.
        bridge(web).onGameStart();
        bridge(web).onJump();
        bridge(web).onDodge();
        idle();
        controller.pause();

        assertEquals("restartGame();", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(1, stat(R.string.flappy_stat_games_finished));
        assertEquals(1, stat(R.string.flappy_stat_high_score));
    }

    @Test
    public void aVisitWithoutJumpsWritesOnlyItsDuration() {
        saveColours();
        // With no run, only the session duration is written. Last-played time and games finished
        // stay at -1, meaning unwritten.
        open().pause();

        assertTrue(stat(R.string.flappy_stat_last_session_time_played_millis) >= 0);
        assertEquals(-1, stat(R.string.flappy_stat_time_last_played_millis_since_epoch));
        assertEquals(-1, stat(R.string.flappy_stat_games_finished));
    }

    @Test
    public void theThudPlaysAndVibratesByTheSettings() throws Exception {
        saveColours();
        ActivityController<FlappyActivity> controller = open();
        FlappyActivity activity = controller.get();
        // With default settings, one thud plays R.raw.flappy_thud and vibrates for 100 ms.
        bridge(webView(activity, R.id.gameWebView)).soundPlayThud();
        idle();
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.flappy_thud));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // The sound and vibration switches live in the default preferences, not the flappy file.
        // They are committed before pause and resume so the resumed activity reads them, and
        // ShadowVibrator.reset() zeroes the recorded duration.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.pref_sound_enable_key), false)
                .putBoolean(ctx.getString(R.string.pref_vibration_enable_key), false).commit();
        ShadowVibrator.reset();
        controller.pause().resume();
        bridge(webView(activity, R.id.gameWebView)).soundPlayThud();
        idle();
        // The pool is fetched again after resume. Since this pool has no record of the earlier
        // thud, it cannot be the pool that played it.
        assertFalse(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.flappy_thud));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * Reads the private field soundPlayer, then that object's soundPool field. Renaming either
     * field makes this throw NoSuchFieldException.
     */
    private static SoundPool soundPool(FlappyActivity activity) throws Exception {
        Field player = FlappyActivity.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        Object soundPlayer = player.get(activity);
        Field pool = soundPlayer.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(soundPlayer);
    }

    @Test
    public void missingWebGlClosesTheGameWithItsNotice() {
        FlappyActivity activity = open().get(); // not configured: the intro is up
        assertTrue(dialog(activity, "FRAGMENT_TAG_INTRO_FIRST_CONFIG").isShowing());

        // Without WebGL, the intro is replaced by a notice with the flappy_needs_webgl text, and
        // its positive button finishes the activity.
        bridge(webView(activity, R.id.gameWebView)).onWebGLNotSupported();
        idle();
        AlertDialog notice = dialog(activity, "FRAGMENT_TAG_FLAPPY_NEEDS_WEBGL");
        assertEquals(ctx.getString(R.string.flappy_needs_webgl),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, dialog(activity, "FRAGMENT_TAG_INTRO_FIRST_CONFIG"));

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUnpaidUserGetsTheUpsellAndDismissClosesTheGame() {
        saveColours();
        prefs().edit().putLong(ctx.getString(R.string.flappy_stat_high_score), 5).commit(); // past the tutorial
        FlappyActivity activity = open().get();

        // Colours and a stored high score are present but no subscription is set. The upsell
        // therefore shows, and its negative button finishes the game.
        AlertDialog upsell = dialog(activity, "FRAGMENT_TAG_UPSELL");
        assertTrue(upsell.isShowing());
        upsell.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSaveTheDerivedColoursAndSendThemToThePreviewOnceLoaded() {
        FlappyConfigActivity activity = Robolectric.buildActivity(FlappyConfigActivity.class).setup().get();
        idle();
        WebView web = webView(activity, R.id.flappyconfig);
        // The settings screen loads the same game page into its own WebView as a preview.
        assertEquals("file:///android_asset/flappy/flapgame.html", shadowOf(web).getLastLoadedUrl());

        // Background lightness 100: bg 128; full saturation, no lightness: strong 255, weak 128.
        ((SeekBar) activity.findViewById(R.id.BGLightnessSeekBar)).setProgress(100);
        // Moving the bar immediately saves the derived colours along with the raw progress of 100,
        // without waiting for the page.
        assertEquals(128, prefs().getInt(ctx.getString(R.string.flappy_settings_bgcolor_r), -1));
        assertEquals(255, prefs().getInt(ctx.getString(R.string.flappy_settings_birdcolor_r), -1));
        assertEquals(128, prefs().getInt(ctx.getString(R.string.flappy_settings_birdcolor_g), -1));
        assertEquals(255, prefs().getInt(ctx.getString(R.string.flappy_settings_pipecolor_g), -1));
        assertEquals(100, prefs().getInt(ctx.getString(R.string.flappy_config_settings_bg_light), -1));

        scripts(web).clear();
        // In config mode the guide is hidden and is sent before the bird and pipe.
        // enterConfigMode() and beginGameTick() come last, in a single script.
        bridge(web).onGameLoaded();
        idle();
        assertEquals(Arrays.asList("setStageColor(128,128,128);", "setGuideColor(128,128,128);setGuideVisibility(false);",
                "setBirdColor(255,128,128);", "setPipeColor(128,255,128);", "enterConfigMode();beginGameTick();"), scripts(web));
    }

    @Test
    public void birdOnTheRightEyeSwapsTheColoursAndTheInstructions() {
        FlappyConfigActivity activity = Robolectric.buildActivity(FlappyConfigActivity.class).setup().get();
        idle();
        ((Spinner) activity.findViewById(R.id.BirdEyeSpinner)).setSelection(1);
        idle();

        assertEquals(0, prefs().getInt(ctx.getString(R.string.flappy_settings_birdcolor_r), -1));
        assertEquals(255, prefs().getInt(ctx.getString(R.string.flappy_settings_birdcolor_g), -1));
        assertEquals(255, prefs().getInt(ctx.getString(R.string.flappy_settings_pipecolor_r), -1));
        assertEquals(ctx.getString(R.string.flappy_color_config_instructions_birdright_lefteye),
                ((TextView) activity.findViewById(R.id.ColorConfigInstructionsLeft)).getText().toString());
    }
}
