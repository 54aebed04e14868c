/*
 * Checks the home screen's navigation and its derived lines against what the app stores. Each tile
 * and drawer item must start its screen, last-played lines are built from stored epoch times, and
 * the rating prompt must show only for a subscriber after enough play. Every test starts from the
 * save-data markers written in returningUser. setField reaches into AmblyopiaApplication to switch
 * off behaviour that would otherwise come before what a test checks.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyronia.amblyopia.about.AboutActivity;
import com.cyronia.amblyopia.blockstacker.BlockStackerActivity;
import com.cyronia.amblyopia.breakout.BOActivity;
import com.cyronia.amblyopia.characterchart.CCActivity;
import com.cyronia.amblyopia.flappy.FlappyActivity;
import com.cyronia.amblyopia.snake.SnakeActivity;
import com.cyronia.amblyopia.twentyfortyeight.TFEActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import util.UserTypeTracker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and writes 60 into the main preference file, both as the save-data
     * version and as the version whose upgrade notice was shown.
     */
    @Before
    public void returningUser() {
        app.getSharedPreferences(app.getString(R.string.main_preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.main_savedata_version), 60)
                .putInt(app.getString(R.string.main_savedata_upgrade_info_shown), 60).commit();
    }

    /**
     * Sets a private field on the running application by name. A missing field becomes an
     * AssertionError, so the test fails at once instead of running with the old value.
     */
    private void setField(String name, Object value) {
        try {
            java.lang.reflect.Field field = AmblyopiaApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(app, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tilesStartTheirScreensAndTheWebTileWithoutWebViewShowsItsNotice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The two arrays are paired by index: clicking tiles[i] must start screens[i].
        int[] tiles = {R.id.LetterHuntButtonLayout, R.id.SnakeButtonLayout, R.id.BreakoutButtonLayout,
                R.id.TFEButtonLayout, R.id.FlappyButtonLayout, R.id.BlockStackerButtonLayout, R.id.StatsButtonLayout};
        Class<?>[] screens = {CCActivity.class, SnakeActivity.class, BOActivity.class, TFEActivity.class,
                FlappyActivity.class, BlockStackerActivity.class, DisplayStatsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // screen started by this click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Pausing and resuming brings the home screen back to the foreground, as after
            // returning from the started screen, before the next tile is clicked.
            controller.pause().resume();
        }

        // Unlike the web screen's own test, this one sets no current WebView package. The tile
        // then starts nothing and adds the notice fragment once the posted work runs.
        main.findViewById(R.id.AGWebButtonLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_WEB_NEEDS_NEWER_ANDROID").isAdded());
    }

    @Test
    public void drawerOpensSubscriptionsSettingsAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_drawer_subscriptions, R.id.nav_drawer_settings, R.id.nav_drawer_about};
        Class<?>[] screens = {SubscriptionsActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction sends the item to the drawer's selection listener, as a tap
            // on it would.
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Feedback is not clicked here; the test only checks that its item is shown.
        assertTrue(drawer.getMenu().findItem(R.id.nav_drawer_feedback).isVisible());
    }

    @Test
    public void lastPlayedLinesReadTheGamesStoredTimes() {
        // Times are stored relative to the clock now, so the expected phrases hold whenever the
        // test runs.
        long now = System.currentTimeMillis();
        // 9 days and 1 hour back reads as "1 week and 2 days": whole weeks come first, then the
        // remaining days, and the leftover hour is dropped. The extra hour keeps the gap above 9
        // days while the clock moves on.
        app.getSharedPreferences(app.getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.snake_stat_time_last_played_millis_since_epoch),
                        now - TimeUnit.DAYS.toMillis(9) - TimeUnit.HOURS.toMillis(1)).commit();
        // 3 hours and 1 second back reads as "3 hours ago", and the extra second keeps the gap
        // past 3 hours. The web tile says "Last used" where games say "Last played".
        app.getSharedPreferences(app.getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.agweb_stat_time_last_played_millis_since_epoch),
                        now - TimeUnit.HOURS.toMillis(3) - 1000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Last played: 1 week and 2 days ago",
                ((TextView) main.findViewById(R.id.SnakeLastPlayedTextView)).getText().toString());
        assertEquals("Last used: 3 hours ago",
                ((TextView) main.findViewById(R.id.AGWebLastPlayedTextView)).getText().toString());
        // Never played: an encouragement line
        assertFalse(((TextView) main.findViewById(R.id.TFELastPlayedTextView)).getText().toString().startsWith("Last"));
    }

    @Test
    public void ratingPromptShowsOnceForASubscriberWhoPlayedLongEnough() {
        // The game the user just left, and how long it was played
        Robolectric.buildActivity(TFEActivity.class).setup().pause();
        // Three hours of total play and a five-minute last session are the play figures in the
        // file of the game that was left last.
        app.getSharedPreferences(app.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.tfe_stat_time_played_millis), TimeUnit.HOURS.toMillis(3))
                .putLong(app.getString(R.string.tfe_stat_last_session_time_played_millis), TimeUnit.MINUTES.toMillis(5))
                .commit();
        // Clears the dialogs recorded so far, so getLatestDialog reports only what MainActivity
        // shows from here on.
        ShadowDialog.reset();
        // Remote DoDrmCheck off, so the store's unpaid answer does not precede the check below
        setField("drmCheckEnabled", false);

        // Not subscribed: no prompt
        Robolectric.buildActivity(MainActivity.class).setup();
        // The same stored play without a subscription shows no dialog, so the subscription is the
        // deciding condition between these two launches.
        assertNull(ShadowDialog.getLatestDialog());

        UserTypeTracker.setSubscribed(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The cast checks that the latest dialog is an AppCompat alert. Dismissing it and
        // resetting the record leave a clean state for the third launch.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.dismiss();
        ShadowDialog.reset();

        // Within the interval: not again
        UserTypeTracker.setSubscribed(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the time since the last prompt has changed, so the missing dialog shows that a
        // prompt already shown suppresses the next one within the interval.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
