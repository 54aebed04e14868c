/*
 * Drives the block-stacking game and its settings screen under Robolectric, with the
 * RecordingWebView shadow capturing each script the activities send to their WebViews. Each test
 * seeds the game's preference file and opens an activity. It stands in for the page by calling the
 * JavaScript bridge registered as "Android" directly, then runs the main looper so queued work
 * completes. Finally it checks the recorded scripts, the stored settings and stats, or the dialogs
 * on screen.
 */
package com.cyronia.amblyopia.blockstacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

import testhost.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BlockStackerTest {

    /**
     * Robolectric's application context; every preference key below is resolved through this
     * context's string resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Opens the same private preference file the activities read and write, so seeded values reach
     * them and their writes can be asserted.
     */
    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(ctx.getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 for a missing key, so an assertion on a real colour fails when nothing was saved.
     */
    private int setting(int key) {
        return prefs().getInt(ctx.getString(key), -1);
    }

    /**
     * Same as setting but for long-valued stats, again with -1 when the key is absent.
     */
    private long stat(int key) {
        return prefs().getLong(ctx.getString(key), -1);
    }

    /**
     * Stores a scheme that differs from the config screen's defaults (red active blocks, green
     * static blocks, near-black background, grey guides, guide lines off), so the game's page
     * calls can be told apart from default values.
     */
    private void saveSettings() {
        SharedPreferences.Editor e = prefs().edit();
        // Flat array of alternating resource id and value: index 0 is the active-block red key and
        // index 1 its value 200, so the loop steps by two.
        int[] keysAndValues = {
                R.string.blockstacker_settings_activeblockcolor_r, 200, R.string.blockstacker_settings_activeblockcolor_g, 0, R.string.blockstacker_settings_activeblockcolor_b, 0,
                R.string.blockstacker_settings_staticblockcolor_r, 0, R.string.blockstacker_settings_staticblockcolor_g, 150, R.string.blockstacker_settings_staticblockcolor_b, 0,
                R.string.blockstacker_settings_bgcolor_r, 10, R.string.blockstacker_settings_bgcolor_g, 10, R.string.blockstacker_settings_bgcolor_b, 10,
                R.string.blockstacker_settings_guidecolor_r, 60, R.string.blockstacker_settings_guidecolor_g, 60, R.string.blockstacker_settings_guidecolor_b, 60};
        for (int i = 0; i < keysAndValues.length; i += 2) {
            e.putInt(ctx.getString(keysAndValues[i]), keysAndValues[i + 1]);
        }
        // commit writes synchronously, so all values are stored before the activity starts and
        // reads them.
        e.putBoolean(ctx.getString(R.string.blockstacker_settings_guidelines), false).commit();
    }

    /** As MainActivity starts it from tile 5. */
    private ActivityController<BlockStackerActivity> open() {
        Intent intent = new Intent(ctx, BlockStackerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityController<BlockStackerActivity> controller = Robolectric.buildActivity(BlockStackerActivity.class, intent).setup();
        // setup runs create through resume; idling afterwards drains main-thread work queued
        // during startup, such as the page load and any dialogs, before the test inspects them.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fetches the object the activity registered under the name "Android"; the cast fails if
     * another type was registered.
     */
    private static BlockStackerJsBridge bridge(WebView webView) {
        return (BlockStackerJsBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static List<String> scripts(WebView webView) {
        // Shadow.extract returns the RecordingWebView shadow installed by @Config, whose scripts
        // list holds the evaluated scripts in order.
        RecordingWebView shadow = Shadow.extract(webView);
        return shadow.scripts;
    }

    @Test
    public void thePageGetsTheSavedColoursAndGuidesOnceLoaded() {
        saveSettings();
        BlockStackerActivity activity = open().get();
        WebView web = activity.findViewById(R.id.gameWebView);
        // The game page is loaded from the app's assets.
        assertEquals("file:///android_asset/blockstacker/blockstackergame.html", shadowOf(web).getLastLoadedUrl());

        // Clearing first drops everything sent during startup, so the comparison covers only what
        // follows the load callback.
        scripts(web).clear();
        // Calling the bridge stands in for the page announcing it is ready; idle then runs
        // whatever the call left queued on the main thread.
        bridge(web).onGameLoaded();
        idle();
        // Order is background, active and static block colours, then guide colour and visibility
        // in one script, then a redraw; guide lines follow the saved false while dots stay
        // visible.
        assertEquals(Arrays.asList("setBGColor(10,10,10);", "setActiveBlockColor(200,0,0);", "setStaticBlockColor(0,150,0);",
                "setGuideColor(60,60,60);setGuideDotsVisible(true);setGuideLinesVisible(false);", "drawEverything();"), scripts(web));
    }

    @Test
    public void clearedLinesAndGameOversEndInTheStatsWhenLeft() {
        saveSettings();
        // Starting from 5 lines and a 300 high score lets both the summing and the keep-the-larger
        // rule be checked.
        prefs().edit().putLong(ctx.getString(R.string.blockstacker_stat_total_lines), 5)
                .putLong(ctx.getString(R.string.blockstacker_stat_high_score), 300).commit();
        ActivityController<BlockStackerActivity> controller = open();
        BlockStackerJsBridge bridge = bridge(controller.get().findViewById(R.id.gameWebView));
        // Cleared lines add up, 5 + 2 + 1 = 8; two game overs count two finished games; the high
        // score keeps the largest of 300, 400 and 100, so 400.
        bridge.onUpdateLinesCleared(2);
        bridge.onUpdateLinesCleared(1);
        bridge.onGameOver(400);
        bridge.onGameOver(100);
        idle();
        // The stats are asserted only after pause, so they show the values are stored by the time
        // the activity is paused.
        controller.pause();

        assertEquals(8, stat(R.string.blockstacker_stat_total_lines));
        assertEquals(400, stat(R.string.blockstacker_stat_high_score));
        assertEquals(2, stat(R.string.blockstacker_stat_games_finished));
        // Only checked to be set, since it is wall-clock time.
        assertTrue(stat(R.string.blockstacker_stat_time_last_played_millis_since_epoch) > 0);
    }

    @Test
    public void howToPlayPausesThePage() {
        saveSettings();
        prefs().edit().putLong(ctx.getString(R.string.blockstacker_stat_high_score), 300).commit();
        BlockStackerActivity activity = open().get();
        WebView web = activity.findViewById(R.id.gameWebView);

        // The shadow's clickMenuItem passes the item to the activity's options-item handler.
        shadowOf(activity).clickMenuItem(R.id.action_blockstacker_howtoplay);
        idle();
        // pauseGame is the most recent script sent, so the page is paused when the how-to-play
        // dialog appears.
        assertEquals("pauseGame();", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BlockStackerHowToPlayDialogFragment").isAdded());
    }

    @Test
    public void theUnpaidUserGetsTheUpsellAndDismissClosesTheGame() {
        saveSettings();
        prefs().edit().putLong(ctx.getString(R.string.blockstacker_stat_high_score), 300).commit(); // past the tutorial
        BlockStackerActivity activity = open().get();

        // The upsell is found by its fragment tag, and its dialog is cast to AppCompat's
        // AlertDialog so its buttons can be reached.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_UPSELL");
        AlertDialog upsell = (AlertDialog) f.getDialog();
        assertTrue(upsell.isShowing());
        // The negative button dismisses; once the looper has run, the activity is finishing.
        upsell.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSaveWhatTheySendToThePreview() {
        // The config activity starts with no saved settings, so it falls back to its defaults.
        BlockStackerConfigActivity activity = Robolectric.buildActivity(BlockStackerConfigActivity.class).setup().get();
        idle();
        WebView web = activity.findViewById(R.id.blockstackerconfig);
        assertEquals("file:///android_asset/blockstacker/blockstackerconfig.html", shadowOf(web).getLastLoadedUrl());

        // Defaults: left red on the active block, right green, black background, guide strength 40.
        scripts(web).clear();
        // The config page receives calls in a different order from the game: guide colour and
        // visibility come second, and both kinds of guide are on.
        bridge(web).onGameLoaded();
        idle();
        assertEquals(Arrays.asList("setBGColor(0,0,0);", "setGuideColor(102,102,102);setGuideDotsVisible(true);setGuideLinesVisible(true);",
                "setActiveBlockColor(255,0,0);", "setStaticBlockColor(0,255,0);", "drawEverything();"), scripts(web));
        // Loading the preview also writes the defaults into preferences, so the game later reads
        // the same values.
        assertEquals(255, setting(R.string.blockstacker_settings_activeblockcolor_r));
        assertEquals(255, setting(R.string.blockstacker_settings_staticblockcolor_g));
        // With a black background, strength 40 gives 102, which is 40 percent of 255.
        assertEquals(102, setting(R.string.blockstacker_settings_guidecolor_r));

        // Guide strength 0 makes the guide the background colour: hidden, and saved so.
        ((ViewPager) activity.findViewById(R.id.blockstackerconfigpager)).setCurrentItem(2);
        idle();
        ((SeekBar) activity.findViewById(R.id.GuideStrengthSeekBar)).setProgress(0);
        // contains is used rather than the last entry, so other scripts sent alongside do not
        // affect the check.
        assertTrue(scripts(web).contains("setGuideColor(0,0,0);setGuideDotsVisible(false);setGuideLinesVisible(false);"));
        assertEquals(0, setting(R.string.blockstacker_settings_guidecolor_r));
        assertEquals(0, setting(R.string.blockstacker_config_settings_guide_strength));
    }
}
