/*
 * Robolectric tests play Snake and its colour settings screen through clicks, swipes and looper
 * time. steps(n) advances the main looper by n default move delays, so each step is one move of
 * the snake. Private board state (food cells, cell size, offsets, paints, the sound pool) is read
 * or changed by reflection. Stats and colours are checked in the snake preferences file after the
 * activity pauses.
 */
package com.cyronia.amblyopia.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that SnakeView's System.currentTimeMillis() follows the looper's clock.
@Config(instrumentedPackages = "com.cyronia.amblyopia.snake")
public class SnakeActivityTest {
    /**
     * steps() assumes this delay. A different saved speed would shift every step count in these
     * tests.
     */
    private static final long STEP_MS = 600; // default move delay
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A mode of 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences prefs =
            context.getSharedPreferences(context.getString(R.string.snake_preference_file_key), 0);

    private String key(int id) {
        return context.getString(id);
    }

    /** Colours saved and a score on record, so neither the intro nor the tutorial shows. */
    private void configure(boolean walls) {
        // walls chooses between crashing at the edge and wrapping round.
        prefs.edit().putInt(key(R.string.snake_settings_snakecolor_r), 255)
                .putBoolean(key(R.string.snake_settings_walls), walls)
                .putLong(key(R.string.snake_stat_total_scores), 5).commit();
    }

    private ActivityController<SnakeActivity> open() {
        return Robolectric.buildActivity(SnakeActivity.class, new Intent(context, SnakeActivity.class)).setup();
    }

    private static void steps(int n) {
        // Runs every task due within n × 600 ms while moving the clock forward, so each scheduled
        // move fires once per step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * STEP_MS));
    }

    private static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), o, name);
    }

    /**
     * Takes the class explicitly because getDeclaredField does not search superclasses, and
     * cellSize, offsetY and backgroundPaint are declared on SnakeBoardView.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Moves the board's food items to the given cells (x, y pairs). */
    private static void placeFood(SnakeView view, int... xy) throws Exception {
        // Each food item needs public int fields x and y, because getField only finds public
        // members. xy must hold two values per item or it throws ArrayIndexOutOfBoundsException.
        List<?> food = (List<?>) field(view, "food");
        for (int i = 0; i < food.size(); i++) {
            Object c = food.get(i);
            c.getClass().getField("x").setInt(c, xy[2 * i]);
            c.getClass().getField("y").setInt(c, xy[2 * i + 1]);
        }
    }

    private static void swipeUp(FragmentActivity activity) {
        // Sends down, move and up at x 200 with y falling from 600 to 300, an upward swipe of 300
        // px, to the activity rather than the view.
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 450, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idles first so the dialog fragment's pending transaction is committed. The fragment with
        // this tag must exist.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void upArrowStartsGame_eatingScoresWithSound_wallCrashEnds_pauseSavesStats() throws Exception {
        configure(true);
        ActivityController<SnakeActivity> controller = open();
        SnakeActivity activity = controller.get();
        SnakeView view = activity.findViewById(R.id.snake);
        TextView status = activity.findViewById(R.id.text);
        assertEquals(context.getString(R.string.mode_ready), status.getText().toString());

        // The up arrow both starts the game (mode 2, status hidden) and sets the direction.
        activity.findViewById(R.id.controller_up).performClick();
        assertEquals(2, view.getMode());
        assertEquals(View.INVISIBLE, status.getVisibility());

        // Head at (7,7) heading north: food two cells ahead, the other far away.
        placeFood(view, 7, 5, 20, 20);
        // After one step the head is one cell short of the food and the counter is still empty.
        // The second step eats it, showing 1 and playing R.raw.success.
        steps(1);
        assertEquals("", ((TextView) activity.findViewById(R.id.counterTextView)).getText().toString());
        steps(1);
        assertEquals("1", ((TextView) activity.findViewById(R.id.counterTextView)).getText().toString());
        SoundPool pool = (SoundPool) field(field(activity, "soundPlayer"), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.success));

        // Five more steps north: y 5 -> 0 runs into the wall ring.
        placeFood(view, 20, 20, 22, 22);
        // Four steps take the head from y 5 to y 1 while still in mode 2. The fifth reaches y 0,
        // giving mode 3 and the lose text with score 1.
        steps(4);
        assertEquals(2, view.getMode());
        steps(1);
        assertEquals(3, view.getMode());
        assertEquals(context.getString(R.string.mode_lose_prefix) + 1 + context.getString(R.string.mode_lose_suffix),
                status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        controller.pause();
        // The seeded total of 5 plus this game's 1 gives 6 total scores. The wall crash is
        // counted, and at least 7 steps (2 + 5) of time are recorded.
        assertEquals(1, prefs.getLong(key(R.string.snake_stat_games_played), 0));
        assertEquals(6, prefs.getLong(key(R.string.snake_stat_total_scores), 0));
        assertEquals(1, prefs.getLong(key(R.string.snake_stat_high_score), 0));
        assertEquals(1, prefs.getLong(key(R.string.snake_stat_wall_crashes), 0));
        assertEquals(0, prefs.getLong(key(R.string.snake_stat_self_crashes), 0));
        assertTrue(prefs.getLong(key(R.string.snake_stat_time_played_millis), 0) >= 7 * STEP_MS);
    }

    @Test
    public void wallsOff_swipeStartsGameAndSnakeWrapsInsteadOfCrashing() {
        configure(false);
        SnakeActivity activity = open().get();
        SnakeView view = activity.findViewById(R.id.snake);

        swipeUp(activity);
        assertEquals(2, view.getMode());
        // Ten steps north from row 7 pass row 0. With walls off, the mode stays 2.
        steps(10); // past row 0 and round from the bottom
        assertEquals(2, view.getMode());
    }

    @Test
    public void boardIsCentredAlsoWhenItsCellSizeStaysTheSame() throws Exception {
        configure(true);
        SnakeView view = open().get().findViewById(R.id.snake);
        int cell = (int) field(SnakeBoardView.class, view, "cellSize");

        // A width of 30 cells fits the cell size already computed, so it stays the same. The 40
        // spare pixels of height are split 20 above and 20 below, provided the board has 30 rows.
        view.layout(0, 0, 30 * cell, 30 * cell + 40);
        assertEquals(20, field(SnakeBoardView.class, view, "offsetY"));
    }

    @Test
    public void firstRun_introOkOpensConfig() {
        // With nothing saved, the first-config intro shows, and its OK button starts
        // SnakeConfigActivity.
        SnakeActivity activity = open().get();

        dialog(activity, "FRAGMENT_TAG_INTRO_FIRST_CONFIG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SnakeConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidUser_seesLock_upsellSubscribeOpensSubscriptions() {
        configure(true);
        SnakeActivity activity = open().get();
        // Without a subscription, the counter is hidden and a lock is shown in its place. The lock
        // opens the upsell, whose positive button starts SubscriptionsActivity.
        assertEquals(View.GONE, activity.findViewById(R.id.counterTextView).getVisibility());
        View lock = activity.findViewById(R.id.counterLockImageView);
        assertEquals(View.VISIBLE, lock.getVisibility());

        lock.performClick();
        dialog(activity, "FRAGMENT_TAG_UPSELL").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configPageChange_savesDerivedColours_thatTheGameUses() throws Exception {
        FragmentActivity config = Robolectric.buildActivity(SnakeConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Defaults: left Red, right Green, saturation 100, lightness 0, background 50.
        assertEquals(64, prefs.getInt(key(R.string.snake_settings_bgcolor_r), -1));

        ((SeekBar) config.findViewById(R.id.BGLightnessSeekBar)).setProgress(100);

        assertEquals(255, prefs.getInt(key(R.string.snake_settings_snakecolor_r), -1));
        assertEquals(128, prefs.getInt(key(R.string.snake_settings_snakecolor_g), -1));
        assertEquals(128, prefs.getInt(key(R.string.snake_settings_foodcolor_r), -1));
        assertEquals(255, prefs.getInt(key(R.string.snake_settings_foodcolor_g), -1));
        assertEquals(128, prefs.getInt(key(R.string.snake_settings_bgcolor_b), -1));
        assertEquals(100, prefs.getInt(key(R.string.snake_config_settings_bg_light), -1));

        // The colours saved by the settings screen keep the intro away. The board paints opaque
        // grey 0xFF808080, matching the saved background of 128.
        SnakeActivity game = open().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(game.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_INTRO_FIRST_CONFIG"));
        Paint board = (Paint) field(SnakeBoardView.class, game.findViewById(R.id.snake), "backgroundPaint");
        assertEquals(0xFF808080, board.getColor());
    }
}
