package com.cyronia.amblyopia.breakout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.R;

import common.ActivityHelper;
import logging.AnalyticsLogger;
import util.RgbColor;
import util.VibrationHelper;

/**
 * The breakout game screen. The game in progress is kept in memory for the life of the process,
 * so leaving the screen and pressing Resume on the menu continues it. Difficulty and
 * never-lose-ball are set from the menu (BOActivity); changing either ends the game.
 */
public class GameActivity extends AppCompatActivity implements BreakoutView.GameListener {

    // Per difficulty, indexes of breakout_difficulty_level_names
    private static final float[] BALL_SPEEDS = {1.5f, 2.0f, 2.6f};
    private static final int[] LIVES = {5, 3, 2};
    private static final int DEFAULT_DIFFICULTY = 1;

    private static int difficulty = DEFAULT_DIFFICULTY;
    private static boolean neverLoseBall = false;
    /** The current game (in progress or just over); null after resetGame(). */
    static BreakoutView.Game game;

    /** The game this screen plays (the static one may be replaced from the menu meanwhile). */
    private BreakoutView.Game played;
    private long resumedAtMillis;
    private long gamesStarted;
    // The game's counts already in the stats
    private long bricksSaved;
    private long ballsSaved;

    public static int getDefaultDifficulty() {
        return DEFAULT_DIFFICULTY;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void setDifficulty(int idx) {
        if (idx != difficulty) {
            difficulty = idx;
            resetGame();
        }
    }

    public static boolean getNeverLoseBall() {
        return neverLoseBall;
    }

    public static void setNeverLoseBall(boolean on) {
        if (on != neverLoseBall) {
            neverLoseBall = on;
            resetGame();
        }
    }

    public static boolean isGameActive() {
        return game != null && !game.over;
    }

    public static void resetGame() {
        game = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakout_game);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHelper.setup(this);

        BreakoutSettings settings = new BreakoutSettings();
        settings.setBrickGrid(6, 10);
        settings.setBallSpeed(BALL_SPEEDS[difficulty]);
        settings.setPaddleSpeed(8.0f);
        settings.setSpeedIncrease(0.02f);
        settings.setStartLevel(1);
        settings.setStartDelay(1000);
        settings.setRespawnDelay(1000);
        settings.setBallDirection(0.5f, -1.0f);
        settings.setBallAngleJitter(20.0f);
        settings.setLives(LIVES[difficulty]);
        settings.setNeverLoseBall(neverLoseBall);
        settings.setSoundEnabled(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_sound_enable_key), true));
        settings.apply();
        loadColors(settings);

        BreakoutView gameView = new BreakoutView(this, settings, LevelConfigs.load(this));
        if (game == null) {
            game = gameView.getGame();
            gamesStarted++;
        } else {
            gameView.setGame(game);
            bricksSaved = game.bricksBroken;
            ballsSaved = game.ballsUsed;
        }
        played = game;
        ((FrameLayout) findViewById(R.id.GameViewFrameLayout)).addView(gameView);
    }

    /** The colours the config screen saved; bricks take the paddle's colour. */
    private void loadColors(BreakoutSettings settings) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE);
        settings.setBallColor(readColor(prefs, R.string.breakout_settings_ballcolor_r, R.string.breakout_settings_ballcolor_g, R.string.breakout_settings_ballcolor_b,
                R.integer.default_breakout_ballcolor_r, R.integer.default_breakout_ballcolor_g, R.integer.default_breakout_ballcolor_b));
        RgbColor paddle = readColor(prefs, R.string.breakout_settings_paddlecolor_r, R.string.breakout_settings_paddlecolor_g, R.string.breakout_settings_paddlecolor_b,
                R.integer.default_breakout_paddlecolor_r, R.integer.default_breakout_paddlecolor_g, R.integer.default_breakout_paddlecolor_b);
        settings.setPaddleColor(paddle);
        settings.setBrickColor(paddle);
        settings.setBackgroundColor(readColor(prefs, R.string.breakout_settings_bgcolor_r, R.string.breakout_settings_bgcolor_g, R.string.breakout_settings_bgcolor_b,
                R.integer.default_breakout_bgcolor_r, R.integer.default_breakout_bgcolor_g, R.integer.default_breakout_bgcolor_b));
        settings.setGridColor(readColor(prefs, R.string.breakout_settings_gridcolor_r, R.string.breakout_settings_gridcolor_g, R.string.breakout_settings_gridcolor_b,
                R.integer.default_breakout_gridcolor_r, R.integer.default_breakout_gridcolor_g, R.integer.default_breakout_gridcolor_b));
    }

    private RgbColor readColor(SharedPreferences prefs, int rKey, int gKey, int bKey, int rDef, int gDef, int bDef) {
        Resources res = getResources();
        return new RgbColor(prefs.getInt(getString(rKey), res.getInteger(rDef)),
                prefs.getInt(getString(gKey), res.getInteger(gDef)),
                prefs.getInt(getString(bKey), res.getInteger(bDef)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAtMillis = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!played.over) {
            AnalyticsLogger.logBrickAwayGamePaused();
        }
        saveStats();
    }

    /** Adds this visit to the totals that the menu, home, stats and reminders read. */
    private void saveStats() {
        long timePlayed = SystemClock.elapsedRealtime() - resumedAtMillis;
        SharedPreferences prefs = getSharedPreferences(getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        addLong(prefs, editor, R.string.breakout_stat_games_played, gamesStarted);
        addLong(prefs, editor, R.string.breakout_stat_bricks_broken, played.bricksBroken - bricksSaved);
        addLong(prefs, editor, R.string.breakout_stat_balls_used, played.ballsUsed - ballsSaved);
        addLong(prefs, editor, R.string.breakout_stat_time_played_millis, timePlayed);
        String highScoreKey = getString(R.string.breakout_stat_high_score);
        editor.putLong(highScoreKey, Math.max(prefs.getLong(highScoreKey, 0), played.score));
        editor.putLong(getString(R.string.breakout_stat_last_session_time_played_millis), timePlayed);
        editor.putLong(getString(R.string.breakout_stat_time_last_played_millis_since_epoch), System.currentTimeMillis());
        editor.commit();
        gamesStarted = 0;
        bricksSaved = played.bricksBroken;
        ballsSaved = played.ballsUsed;
    }

    private void addLong(SharedPreferences prefs, SharedPreferences.Editor editor, int keyId, long amount) {
        String key = getString(keyId);
        editor.putLong(key, prefs.getLong(key, 0) + amount);
    }

    private void vibrate(long ms) {
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_vibration_enable_key), true)) {
            VibrationHelper.vibrate(this, ms);
        }
    }

    @Override
    public void onBallLost(BreakoutView.Game lostIn) {
        vibrate(100L);
    }

    @Override
    public void onGameOver(BreakoutView.Game over) {
        AnalyticsLogger.logBrickAwayFinished(difficulty, over.playTimeMillis, over.score,
                over.bricksBroken, over.ballsUsed);
    }
}
