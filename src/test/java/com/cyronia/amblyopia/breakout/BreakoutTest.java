/*
 * Exercises the paddle-and-bricks game through its menu, game and settings activities under
 * Robolectric's native graphics mode, where the game loop runs and drawing yields real pixels.
 * Game state lives in static members of GameActivity, so setUp clears it and resets difficulty and
 * the never-lose-ball option before each test. Games are started by clicking a menu button and
 * building the intent the menu tried to launch. Time advances through idleFor on the main looper,
 * and the paddle moves through synthetic touch moves. Assertions read the game object's fields,
 * the stored stats and rendered pixels.
 */
package com.cyronia.amblyopia.breakout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyronia.amblyopia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// Native graphics: views see their window shown (the game loop runs) and draw real pixels
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BreakoutTest {
    /**
     * Application context and the game's preference file, set fresh in setUp for each test.
     */
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE);
        // Colours configured and one game played: the menu shows neither intro nor how-to-play
        prefs.edit().putInt(key(R.string.breakout_settings_ballcolor_r), 255)
                .putLong(key(R.string.breakout_stat_games_played), 1).commit();
        // The game lives in static memory; start each test without one
        GameActivity.resetGame();
        // Difficulty and never-lose-ball are static as well; resetting them stops one test's
        // choices leaking into the next.
        GameActivity.setDifficulty(GameActivity.getDefaultDifficulty());
        GameActivity.setNeverLoseBall(false);
    }

    private String key(int id) {
        return context.getString(id);
    }

    /**
     * idleFor advances the paused main looper's clock, running frames and delayed posts due in
     * that window, so game time moves only through this call.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static BreakoutView viewIn(Activity activity, int frameId) {
        // The game view is expected as the first child of the given frame layout.
        return (BreakoutView) ((ViewGroup) activity.findViewById(frameId)).getChildAt(0);
    }

    private static void drag(BreakoutView view, float x) {
        // A single ACTION_MOVE at mid-height; only x matters for the paddle, and x = 0 pushes it
        // as far left as it can go.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, view.getHeight() / 2f, 0));
    }

    /** Plays with the paddle held at the left edge until done (at most a minute of play). */
    private static void playPaddleLeftUntil(BreakoutView view, BooleanSupplier done) {
        drag(view, 0);
        // 600 steps of 100 ms cap play at 60 seconds of simulated time; done is checked before
        // each step, so the loop can end at the cap without done being true.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle(100);
        }
    }

    private ActivityController<GameActivity> clickAndStartGame(Activity menu, int buttonId) {
        // Robolectric records a started activity instead of launching it; getNextStartedActivity
        // returns that intent, which is then built and set up by hand.
        menu.findViewById(buttonId).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, started).setup();
    }

    @Test
    public void newGamePlaysBreaksBricksFollowsDragAndLosesBalls() {
        Activity menu = Robolectric.buildActivity(BOActivity.class).setup().get();
        assertFalse(menu.findViewById(R.id.button_resumeGame).isEnabled());
        GameActivity game = clickAndStartGame(menu, R.id.button_newGame).get();
        BreakoutView view = viewIn(game, R.id.GameViewFrameLayout);
        BreakoutView.Game g = view.getGame();
        assertTrue(GameActivity.isGameActive());
        assertEquals(3, g.lives);
        // Served: before the first tick the ball rests on the paddle
        assertEquals(g.paddleX, g.ballX, 0.01f);
        assertEquals(BreakoutView.PADDLE_Y - BreakoutView.BALL_R, g.ballY, 0.01f);

        idle(1100); // start delay, then the ball leaves the paddle
        float launchY = g.ballY;
        idle(2500);
        // After 2.5 s more, the ball has moved and broken bricks, each worth 10 points, e.g. 4
        // bricks give 40.
        assertNotEquals(launchY, g.ballY, 0.01f);
        assertTrue(g.score > 0);
        assertEquals(g.score, 10 * g.bricksBroken);

        drag(view, 0);
        idle(300);
        // Dragging to x = 0 leaves the paddle centre at half its width, so the paddle is clamped
        // fully inside the field.
        assertEquals(BreakoutView.PADDLE_W / 2, g.paddleX, 0.01f);

        // With the paddle pinned left the ball is soon missed; one miss costs a life and serves
        // another ball, so after one loss balls used is 2.
        playPaddleLeftUntil(view, () -> g.lives < 3);
        assertEquals(2, g.lives);
        assertEquals(2, g.ballsUsed);
        assertTrue(GameActivity.isGameActive());
    }

    @Test
    public void gameOverWritesStatsAndMenuHighScore() {
        Activity menu = Robolectric.buildActivity(BOActivity.class).setup().get();
        ActivityController<GameActivity> controller = clickAndStartGame(menu, R.id.button_newGame);
        BreakoutView view = viewIn(controller.get(), R.id.GameViewFrameLayout);
        BreakoutView.Game g = view.getGame();
        // Holding the paddle left until the game ends loses all three lives.
        playPaddleLeftUntil(view, () -> g.over);
        assertTrue(g.over);
        assertFalse(GameActivity.isGameActive());
        long playTime = g.playTimeMillis;
        idle(500);
        assertEquals(playTime, g.playTimeMillis); // a finished game stands still

        // The stats are read once the activity has gone through pause, stop and destroy.
        controller.pause().stop().destroy();
        // Games played was seeded at 1 in setUp, so one finished game makes 2; three balls used is
        // one serve per life.
        assertEquals(2, prefs.getLong(key(R.string.breakout_stat_games_played), 0));
        assertEquals(g.score, prefs.getLong(key(R.string.breakout_stat_high_score), 0));
        assertEquals(g.bricksBroken, prefs.getLong(key(R.string.breakout_stat_bricks_broken), 0));
        assertEquals(3, prefs.getLong(key(R.string.breakout_stat_balls_used), 0));
        // At least the game's own play time is stored, since the key was unseeded.
        assertTrue(prefs.getLong(key(R.string.breakout_stat_time_played_millis), 0) >= playTime);
        assertTrue(prefs.getLong(key(R.string.breakout_stat_time_last_played_millis_since_epoch), 0) > 0);

        Activity menuAgain = Robolectric.buildActivity(BOActivity.class).setup().get();
        assertEquals(String.valueOf(g.score), ((TextView) menuAgain.findViewById(R.id.text_highScore)).getText().toString());
        // A finished game leaves nothing to resume.
        assertFalse(menuAgain.findViewById(R.id.button_resumeGame).isEnabled());
    }

    @Test
    public void resumeContinuesTheSameGameAndDifficultyChangeEndsIt() {
        Activity menu = Robolectric.buildActivity(BOActivity.class).setup().get();
        ActivityController<GameActivity> first = clickAndStartGame(menu, R.id.button_newGame);
        BreakoutView.Game g = viewIn(first.get(), R.id.GameViewFrameLayout).getGame();
        // Three seconds of play, then the activity is torn down mid-game, which stores partial
        // stats.
        idle(3000);
        first.pause().stop().destroy();
        long score = g.score;
        long playTime = g.playTimeMillis;
        idle(500);
        assertEquals(playTime, g.playTimeMillis); // the loop stops with the window
        long bricks = prefs.getLong(key(R.string.breakout_stat_bricks_broken), 0);
        assertEquals(g.bricksBroken, bricks);

        Activity menuAgain = Robolectric.buildActivity(BOActivity.class).setup().get();
        assertTrue(menuAgain.findViewById(R.id.button_resumeGame).isEnabled());
        ActivityController<GameActivity> second = clickAndStartGame(menuAgain, R.id.button_resumeGame);
        // assertSame shows the resumed activity reuses the static game object rather than starting
        // a new one.
        assertSame(g, viewIn(second.get(), R.id.GameViewFrameLayout).getGame());
        assertEquals(score, g.score);
        idle(2000);
        second.pause().stop().destroy();
        // Only the second visit's bricks are added; the game is counted once
        assertEquals(g.bricksBroken, prefs.getLong(key(R.string.breakout_stat_bricks_broken), 0));
        assertEquals(2, prefs.getLong(key(R.string.breakout_stat_games_played), 0));

        ((Spinner) menuAgain.findViewById(R.id.spinner_difficultyLevel)).setSelection(2);
        idle(100);
        assertEquals(2, GameActivity.getDifficulty());
        assertFalse(GameActivity.isGameActive());
        assertFalse(menuAgain.findViewById(R.id.button_resumeGame).isEnabled());
    }

    @Test
    public void neverLoseBallKeepsTheBall() {
        Activity menu = Robolectric.buildActivity(BOActivity.class).setup().get();
        // performClick toggles the checkbox, whose listener sets the static flag.
        menu.findViewById(R.id.checkbox_neverLoseBall).performClick();
        assertTrue(GameActivity.getNeverLoseBall());
        BreakoutView view = viewIn(clickAndStartGame(menu, R.id.button_newGame).get(), R.id.GameViewFrameLayout);
        BreakoutView.Game g = view.getGame();
        // Twenty simulated seconds with the paddle held away from the ball: the ball stays in
        // play, so lives and balls used keep their starting values and the ball stays within the
        // field height.
        playPaddleLeftUntil(view, () -> g.playTimeMillis > 20000);
        assertTrue(g.playTimeMillis > 20000);
        assertEquals(3, g.lives);
        assertEquals(1, g.ballsUsed);
        assertTrue(g.ballY <= BreakoutView.FIELD_H);
    }

    /** The colour at field point (5, 105): the middle of a grid cell, below the bricks. */
    private static int backgroundPixel(BreakoutView view) {
        // Renders the view into an offscreen bitmap and maps field coordinates to pixels as a
        // centred fit: scale is the smaller ratio, and each axis is offset by half the leftover
        // space. If the view were exactly twice the field both ways, scale is 2, the offsets are
        // 0, and field point (5, 105) lands on pixel (10, 210).
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float scale = Math.min(view.getWidth() / BreakoutView.FIELD_W, view.getHeight() / BreakoutView.FIELD_H);
        return bitmap.getPixel((int) ((view.getWidth() - BreakoutView.FIELD_W * scale) / 2 + 5 * scale),
                (int) ((view.getHeight() - BreakoutView.FIELD_H * scale) / 2 + 105 * scale));
    }

    @Test
    public void configDemoPlaysItselfAndFollowsColourChangesSavedForTheGame() {
        Activity config = Robolectric.buildActivity(BOConfigActivity.class).setup().get();
        BreakoutView demo = viewIn(config, R.id.SampleGameViewFrameLayout);
        BreakoutView.Game g = demo.getGame();
        // Ten seconds with no touch input: the demo steers the paddle itself.
        idle(10000);
        assertTrue(g.bricksBroken > 0);
        assertEquals(0, g.ballsUsed - 1); // autoplay never misses
        assertFalse(g.over);
        // 0xFF000000 is opaque black, the default background.
        assertEquals(0xFF000000, backgroundPixel(demo));

        ((SeekBar) config.findViewById(R.id.BGLightnessSeekBar)).setProgress(100);
        assertEquals(0xFF808080, backgroundPixel(demo));
        assertEquals(128, prefs.getInt(key(R.string.breakout_settings_bgcolor_r), 0));

        // A game activity built without any intent reads the saved background and draws the same
        // grey.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(0xFF808080, backgroundPixel(viewIn(game, R.id.GameViewFrameLayout)));
    }
}
