/*
 * Robolectric tests cover the 2048 activity, its score-strip page, its settings screen and the
 * stats screen. Commands reach the pages as javascript: URLs, so getLastLoadedUrl() shows the last
 * command sent to each WebView. The pages answer through the "Android" interfaces
 * GameScoreInterface and NewGameInterface. Stats are written to the tfe preferences file on pause,
 * and dialogs are found by their fragment tags.
 */
package com.cyronia.amblyopia.twentyfortyeight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyronia.amblyopia.DisplayStatsActivity;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TFEActivityTest {
    /**
     * Twelve keys in setColors argument order: left, left background, right and right background,
     * each as r, g, b. configure() saves 1 to 12 in this order, so any reordering shows up in the
     * script.
     */
    private static final int[] COLOUR_KEYS = {
            R.string.tfe_settings_colorleft_r, R.string.tfe_settings_colorleft_g, R.string.tfe_settings_colorleft_b,
            R.string.tfe_settings_colorleftbg_r, R.string.tfe_settings_colorleftbg_g, R.string.tfe_settings_colorleftbg_b,
            R.string.tfe_settings_colorright_r, R.string.tfe_settings_colorright_g, R.string.tfe_settings_colorright_b,
            R.string.tfe_settings_colorrightbg_r, R.string.tfe_settings_colorrightbg_g, R.string.tfe_settings_colorrightbg_b};

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
    }

    private String key(int id) {
        return app.getString(id);
    }

    /** Colours 1..12 saved; totalMoves >= 1 skips the first-play tutorial. */
    private void configure(long totalMoves) {
        SharedPreferences.Editor editor = prefs().edit();
        // 12 is COLOUR_KEYS.length; a longer array would only be partly written.
        for (int i = 0; i < 12; i++) {
            editor.putInt(key(COLOUR_KEYS[i]), i + 1);
        }
        editor.putLong(key(R.string.tfe_stat_total_moves), totalMoves).commit();
    }

    private ActivityController<TFEActivity> open() {
        // As the home screen's 2048 tile starts it.
        return Robolectric.buildActivity(TFEActivity.class, new Intent(app, TFEActivity.class)).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(TFEActivity activity, String tag) {
        // Returns null when no fragment has the tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void boardGetsTheSavedColoursOnResumeAndWhenThePageHasLoaded() {
        configure(1);
        TFEActivity activity = open().get();

        String colours = "javascript:setColors(1,2,3,4,5,6,7,8,9,10,11,12);";
        // After setup, the last command to the board is the colour script with the saved 1 to 12,
        // and the score strip has its own page loaded.
        assertEquals(colours, shadowOf(activity.gameWebView).getLastLoadedUrl());
        assertEquals("file:///android_asset/tfe/score.html", shadowOf(activity.scoreWebView).getLastLoadedUrl());

        activity.gameWebView.loadUrl("file:///android_asset/tfe/game.html");
        // Calls the registered WebViewClient's onPageFinished by hand, as a load would. Having the
        // colour script as the last URL again shows that a load resends the colours.
        shadowOf(activity.gameWebView).getWebViewClient()
                .onPageFinished(activity.gameWebView, "file:///android_asset/tfe/game.html");
        assertEquals(colours, shadowOf(activity.gameWebView).getLastLoadedUrl());
    }

    @Test
    public void movesReachTheScoreStripAndWhenLeftTheStats() {
        configure(3);
        // Merge counts are kept as a bracketed list string. [0,0,5] plus {0,0,2,1} plus {0,1,1}
        // gives [0,1,8,1], the loadMergeCounts result checked below.
        prefs().edit().putString(key(R.string.tfe_stat_merge_counts), "[0,0,5]").commit();
        ActivityController<TFEActivity> controller = open();
        TFEActivity activity = controller.get();
        GameScoreInterface page = (GameScoreInterface) shadowOf(activity.gameWebView).getJavascriptInterface("Android");

        page.onUpdateStatsAfterMove(new int[] {0, 0, 2, 1});
        page.onUpdateScore(12, 40, 1);
        page.onUpdateStatsAfterMove(new int[] {0, 1, 1});
        page.onGameOver(2);
        idle();
        // The score call is forwarded to the score strip with its three numbers unchanged.
        assertEquals("javascript:updateScore(12,40,1);", shadowOf(activity.scoreWebView).getLastLoadedUrl());

        controller.pause();
        SharedPreferences prefs = prefs();
        // The seeded 3 moves plus the two moves reported give 5. onGameOver(2) adds one finished
        // game and 2 finished-game moves.
        assertEquals(5, prefs.getLong(key(R.string.tfe_stat_total_moves), 0));
        assertEquals(Arrays.asList(0L, 1L, 8L, 1L), TFEActivity.loadMergeCounts(prefs));
        assertEquals(1, prefs.getLong(key(R.string.tfe_stat_games_finished), 0));
        assertEquals(2, prefs.getLong(key(R.string.tfe_stat_games_finished_moves), 0));
        assertTrue(prefs.getLong(key(R.string.tfe_stat_time_last_played_millis_since_epoch), 0) > 0);

        // The stats screen reads the same file. Merge count index 2 shows as the 4 tile and index
        // 3 as the 8 tile. The 16 row is hidden because there is no index 4.
        DisplayStatsActivity stats = Robolectric.buildActivity(DisplayStatsActivity.class).setup().get();
        assertEquals("5", ((TextView) stats.findViewById(R.id.TFETotalMovesTextView)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.TFEGamesPlayedTextView)).getText().toString());
        assertEquals("8", ((TextView) stats.findViewById(R.id.TFETile4TextView)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.TFETile8TextView)).getText().toString());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.TFE_Tile8Row).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.TFE_Tile16Row).getVisibility());
    }

    @Test
    public void visitWithoutMovesStoresOnlyTheVisitTime() {
        configure(3);
        open().pause();

        SharedPreferences prefs = prefs();
        // With no moves, only the session length is written. The total stays at 3, and neither
        // last-played time nor total play time is stored.
        assertEquals(3, prefs.getLong(key(R.string.tfe_stat_total_moves), 0));
        assertTrue(prefs.contains(key(R.string.tfe_stat_last_session_time_played_millis)));
        assertFalse(prefs.contains(key(R.string.tfe_stat_time_last_played_millis_since_epoch)));
        assertFalse(prefs.contains(key(R.string.tfe_stat_time_played_millis)));
    }

    @Test
    public void newGameOnTheScoreStripReachesTheBoard() {
        configure(1);
        TFEActivity activity = open().get();

        ((NewGameInterface) shadowOf(activity.scoreWebView).getJavascriptInterface("Android")).onRequestNewGame();
        idle();

        assertEquals("javascript:newGamePressed();", shadowOf(activity.gameWebView).getLastLoadedUrl());
    }

    @Test
    public void unconfiguredGameAsksForColoursFirst() {
        // With no colours saved, the intro shows instead of the upsell, and OK opens
        // TFEConfigActivity.
        TFEActivity activity = open().get();
        idle();

        assertNull(dialog(activity, "FRAGMENT_TAG_UPSELL"));
        click(dialog(activity, "FRAGMENT_TAG_INTRO_FIRST_CONFIG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TFEConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstPlayShowsHowToPlayAndClosingItOnPageOneLeadsToTheUpsell() {
        // A move total of 0 brings up the how-to-play dialog first. The upsell appears only after
        // it is closed from its first page.
        configure(0);
        TFEActivity activity = open().get();
        idle();

        assertNull(dialog(activity, "FRAGMENT_TAG_UPSELL"));
        DialogFragment howToPlay = dialog(activity, "TFEHowToPlayDialogFragment");
        howToPlay.getDialog().findViewById(R.id.howtoplay_close).performClick();
        idle();

        assertNotNull(dialog(activity, "FRAGMENT_TAG_UPSELL"));
    }

    @Test
    public void unpaidUserGetsTheUpsell() {
        configure(1);
        TFEActivity activity = open().get();
        idle();

        // Subscribing opens SubscriptionsActivity and keeps the game open, while a second
        // instance's negative button finishes it.
        click(dialog(activity, "FRAGMENT_TAG_UPSELL"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        TFEActivity other = open().get();
        idle();
        click(dialog(other, "FRAGMENT_TAG_UPSELL"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void subscriberGetsNoUpsell() {
        configure(1);
        // Set before open() so the subscription check made at start sees it.
        MSCachedSubscription.getInstance().setSubscribed(true);
        TFEActivity activity = open().get();
        idle();

        assertNull(dialog(activity, "FRAGMENT_TAG_UPSELL"));
    }

    @Test
    public void settingsScreenSavesTheColoursItSendsToItsPreview() {
        TFEConfigActivity config = Robolectric.buildActivity(TFEConfigActivity.class).setup().get();
        // Moving a saturation bar saves all twelve colours and sends the same twelve values to the
        // preview in one setColors URL.
        config.saturationBars[0].setProgress(100);

        SharedPreferences prefs = prefs();
        int[] saved = new int[12];
        StringBuilder sent = new StringBuilder("javascript:setColors(");
        for (int i = 0; i < 12; i++) {
            saved[i] = prefs.getInt(key(COLOUR_KEYS[i]), -1);
            sent.append(saved[i]).append(i < 11 ? "," : ");");
        }
        assertEquals(sent.toString(), shadowOf(config.webView).getLastLoadedUrl());
        // Red at full saturation: (strong, weak, weak) on the left; then light grey, dark grey.
        assertEquals(255, saved[0]);
        assertEquals(saved[1], saved[2]);
        assertTrue(saved[1] < 255);
        // Index 3 is the left background's red and index 6 is the right colour's red.
        assertEquals(240, saved[3]);
        assertEquals(60, saved[6]);

        // A new instance shows the progress of 100 again, so the bar position is stored as well as
        // the colours.
        TFEConfigActivity reopened = Robolectric.buildActivity(TFEConfigActivity.class).setup().get();
        assertEquals(100, reopened.saturationBars[0].getProgress());
    }
}
