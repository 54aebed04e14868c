/*
 * Hosts a game page that runs in a WebView loaded from app assets, and records play statistics
 * from the game's event callbacks. The page gets a GameJsBridge built around this activity, and
 * the page is driven through WebViewScripts calls that set colours, start the tick loop and
 * restart play. Counters build up in a GameSession between onResume and onPause; onPause writes
 * them into the flappy preference file. After each resume, at most one of three dialogs is chosen:
 * a first-configuration intro, the how-to-play pages, or a subscription upsell. Button clicks from
 * the AlertDialogFragments come back through one callback pair that routes them by tag.
 */
package com.cyronia.amblyopia.flappy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.dialog.AlertDialogFragment;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import util.Assertions;
import util.RgbColor;
import util.VibrationHelper;
import util.WebViewScripts;

import howtoplay.HowToPlayDialogFragment;

import logging.AnalyticsLogger;

import util.FragmentUtils;

import game.GameEventListener;

import tips.HowToPlayTipOne;
import tips.HowToPlayTipTwo;

import sound.SoundPlayer;

import java.util.ArrayList;

public class FlappyActivity extends AppCompatActivity implements GameEventListener, HowToPlayDialogFragment.HowToPlayDialogFragmentListener, AlertDialogFragment.OnButtonClickedListener {

    /**
     * These tags name the three AlertDialogFragments; onPositiveClicked and onNegativeClicked
     * compare customTag against them, so a new dialog needs its own tag and a branch in both, or
     * it reaches Assertions.fail.
     */
    private final String webglDialogTag = "FRAGMENT_TAG_FLAPPY_NEEDS_WEBGL";
    private final String introDialogTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
    private final String upsellDialogTag = "FRAGMENT_TAG_UPSELL";

    /**
     * Set once how-to-play has been requested, kept across recreation through the saved instance
     * state, and cleared by openSubscriptions so onPostResume can offer the pages again.
     */
    private boolean howToPlayShown = false;

    /**
     * Restored from the FragmentManager after recreation and set to null on dismissal, so the next
     * showHowToPlay builds a fresh dialog.
     */
    private HowToPlayDialogFragment howToPlayDialog;
    /**
     * Non-null only from onResume until onPause releases it; the sound callbacks check for null
     * before playing.
     */
    private SoundPlayer soundPlayer;
    private int jumpSoundId;
    private int thudSoundId;
    /**
     * Both are reloaded from the default shared preferences on every resume, so changes made in
     * the settings screen apply on return.
     */
    boolean soundEnabled = true;
    boolean vibrationEnabled = true;

    WebView gameWebView;
    /**
     * Counters are reset on each resume, so the stats saved in onPause cover one resume-to-pause
     * stretch.
     */
    private GameSession session = new GameSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the layout cannot be set, a toast is shown, the failure is logged and the activity
        // finishes; InflateException is caught first so it is logged apart from other exceptions,
        // and the return stops the view setup below from running without views.
        try {
            setContentView(R.layout.activity_flappy);
        } catch (InflateException e) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logLayoutInflationError(this.getClass().getSimpleName(), e.toString());
            finish();
            return;
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();
            AnalyticsLogger.logSetContentViewError(this.getClass().getSimpleName(), e.toString());
            finish();
            return;
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gameWebView = findViewById(R.id.gameWebView);
        // The interface is added before loadUrl so the page loaded next can reach it under the
        // name "Android".
        gameWebView.addJavascriptInterface(new GameJsBridge(this), "Android");
        gameWebView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = gameWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page is loaded from a file URL, and this setting lets its scripts read other file
        // URLs.
        webSettings.setAllowFileAccessFromFileURLs(true);

        gameWebView.loadUrl("file:///android_asset/flappy/flapgame.html");

        // Brings back the how-to-play fragment reference and the shown flag so a rotation neither
        // loses the open dialog nor shows it again.
        if (savedInstanceState != null) {
            howToPlayDialog = (HowToPlayDialogFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FlappyHowToPlayDialogFragment");
            howToPlayShown = savedInstanceState.getBoolean("FlappyShownHowToPlayThisSession");
        }

        // The subscription cache follows this activity's lifecycle; showUpsellIfNeeded reads its
        // cached status.
        this.getLifecycle().addObserver(MSCachedSubscription.getInstance());
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_flappy, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_flappy_howtoplay) {
            showHowToPlay(0);
            return true;
        } else if (id == R.id.action_flappy_settings) {
            Intent intent = new Intent(this, FlappyConfigActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A game still running when the activity pauses is closed through onGameOver so its score
        // and finish are counted, and the page is told to restart. This must come before
        // saveSessionStats.
        if (session.active) {
            onGameOver();
            WebViewScripts.evaluate(gameWebView, "restartGame();");
        }

        // Nulling the player lets the sound callbacks skip playback until onResume creates a new
        // one.
        soundPlayer.release();
        soundPlayer = null;
        saveSessionStats();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Only one dialog is offered per resume. With no stored bird colour, the intro comes
        // first. With a bird colour but no high score, how-to-play comes next if it has not been
        // shown or is showing right now. Otherwise the upsell is shown if the user is not
        // subscribed.
        if (!hasCustomBirdColor()) {
            showFirstConfigIntro();
        } else if (hasNoHighScore() && (!howToPlayShown || FragmentUtils.isShowing(howToPlayDialog))) {
            showHowToPlay(0);
        } else {
            showUpsellIfNeeded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read before the colours are applied; onGameLoaded applies the colours again
        // once the page reports it is ready.
        initGameState();
        loadSoundSettings();
        applyColorSettings();

        // A new player is built on each resume because onPause releases the old one.
        soundPlayer = new SoundPlayer(3);
        jumpSoundId = soundPlayer.load(this, R.raw.flappy_jump);
        thudSoundId = soundPlayer.load(this, R.raw.flappy_thud);
        // Resetting here also stamps startTimeMillis, from which onPause measures the time played.
        session.reset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();

        // putFragment needs a fragment that is attached to the manager, so a dialog that was built
        // but never added is not saved.
        if (howToPlayDialog != null) {
            if (howToPlayDialog.isAdded()) {
                fm.putFragment(outState, "FlappyHowToPlayDialogFragment", howToPlayDialog);
            }
        }

        outState.putBoolean("FlappyShownHowToPlayThisSession", howToPlayShown);
    }

    private void loadSoundSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        soundEnabled = prefs.getBoolean(getString(R.string.pref_sound_enable_key), true);
        vibrationEnabled = prefs.getBoolean(getString(R.string.pref_vibration_enable_key), true);
    }

    private void initGameState() {

    }

    private void applyColorSettings() {
        // Colours come from the flappy preference file rather than the default preferences, and
        // each channel falls back to its integer resource when it has not been stored.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        RgbColor birdColor = new RgbColor();
        RgbColor pipeColor = new RgbColor();
        RgbColor bgColor = new RgbColor();
        RgbColor gridColor = new RgbColor();

        Resources res = getResources();

        birdColor.red = prefs.getInt(getString(R.string.flappy_settings_birdcolor_r), res.getInteger(R.integer.default_flappy_birdcolor_r));
        birdColor.green = prefs.getInt(getString(R.string.flappy_settings_birdcolor_g), res.getInteger(R.integer.default_flappy_birdcolor_g));
        birdColor.blue = prefs.getInt(getString(R.string.flappy_settings_birdcolor_b), res.getInteger(R.integer.default_flappy_birdcolor_b));
        pipeColor.red = prefs.getInt(getString(R.string.flappy_settings_pipecolor_r), res.getInteger(R.integer.default_flappy_pipecolor_r));
        pipeColor.green = prefs.getInt(getString(R.string.flappy_settings_pipecolor_g), res.getInteger(R.integer.default_flappy_pipecolor_g));
        pipeColor.blue = prefs.getInt(getString(R.string.flappy_settings_pipecolor_b), res.getInteger(R.integer.default_flappy_pipecolor_b));
        bgColor.red = prefs.getInt(getString(R.string.flappy_settings_bgcolor_r), res.getInteger(R.integer.default_flappy_bgcolor_r));
        bgColor.green = prefs.getInt(getString(R.string.flappy_settings_bgcolor_g), res.getInteger(R.integer.default_flappy_bgcolor_g));
        bgColor.blue = prefs.getInt(getString(R.string.flappy_settings_bgcolor_b), res.getInteger(R.integer.default_flappy_bgcolor_b));
        gridColor.red = prefs.getInt(getString(R.string.flappy_settings_gridcolor_r), res.getInteger(R.integer.default_flappy_gridcolor_r));
        gridColor.green = prefs.getInt(getString(R.string.flappy_settings_gridcolor_g), res.getInteger(R.integer.default_flappy_gridcolor_g));
        gridColor.blue = prefs.getInt(getString(R.string.flappy_settings_gridcolor_b), res.getInteger(R.integer.default_flappy_gridcolor_b));

        // Each colour goes out as its own script call, with toJsString output spliced in as the
        // argument.
        WebViewScripts.evaluate(gameWebView, "setStageColor(" + bgColor.toJsString() + ");");
        WebViewScripts.evaluate(gameWebView, "setBirdColor(" + birdColor.toJsString() + ");");
        WebViewScripts.evaluate(gameWebView, "setPipeColor(" + pipeColor.toJsString() + ");");

        // The guide is only drawn when its red component differs from the background's.
        boolean drawGuide = gridColor.red != bgColor.red;

        // Guide colour and visibility go out in one script; drawGuide is appended as the literal
        // true or false, so when grid red equals background red the script ends with
        // setGuideVisibility(false);.
        StringBuilder gridScript = new StringBuilder();
        gridScript.append("setGuideColor(");
        gridScript.append(gridColor.toJsString());
        gridScript.append(");");
        gridScript.append("setGuideVisibility(");
        gridScript.append(drawGuide);
        gridScript.append(");");

        WebViewScripts.evaluate(gameWebView, gridScript.toString());
    }

    private void showFirstConfigIntro() {
        FragmentManager fm = getSupportFragmentManager();

        // No title and no negative button are set (both 0); OK reaches onPositiveClicked, which
        // opens the config screen.
        AlertDialogFragment.show(
                fm,
                introDialogTag,
                0,
                R.string.flappy_needs_first_config_intro,
                R.string.action_ok,
                0,
                false,
                false,
                null);
    }

    private void openConfigScreen() {
        Intent intent = new Intent(this, FlappyConfigActivity.class);
        startActivity(intent);
    }

    /**
     * Returns early while the dialog is showing. An existing reference is shown again as it is, so
     * currentSlide only takes effect when a new dialog is built.
     */
    private void showHowToPlay(int currentSlide) {
        if (FragmentUtils.isShowing(howToPlayDialog)) {
            return;
        }

        if (howToPlayDialog == null) {
            // The dialog gets the two tip classes as its pages.
            ArrayList slides = new ArrayList<>();
            slides.add(HowToPlayTipOne.class);
            slides.add(HowToPlayTipTwo.class);

            howToPlayDialog = new HowToPlayDialogFragment();
            howToPlayDialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
            howToPlayDialog.setPages(slides);
            howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
            howToPlayDialog.setInitialPage(currentSlide);
        }

        FragmentManager fm = getSupportFragmentManager();
        howToPlayDialog.show(fm, "FlappyHowToPlayDialogFragment");

        // This flag is what onPostResume checks to decide whether to offer the pages again.
        howToPlayShown = true;
    }


    /**
     * Subscribe leads to openSubscriptions and dismiss leads to exitGame, so declining the upsell
     * closes the game.
     */
    private void showUpsellDialog() {
        AlertDialogFragment.show(
                getSupportFragmentManager(),
                upsellDialogTag,
                R.string.upsell_dialog_title,
                R.string.upsell_dialog_message_flappy,
                R.string.upsell_dialog_subscribe_now,
                R.string.upsell_dialog_dismiss,
                false,
                false,
                null
        );
    }

    /**
     * Logs the decline under the same source label as the accept path, then finishes the activity.
     */
    private void exitGame() {
        AnalyticsLogger.logUpsellToSubscription(
                "Flappy StartGame",
                AnalyticsLogger.resultDecline
        );

        finish();
    }

    /**
     * Clearing howToPlayShown lets onPostResume offer how-to-play again on return if there is
     * still no high score.
     */
    private void openSubscriptions() {
        AnalyticsLogger.logUpsellToSubscription(
                "Flappy StartGame",
                AnalyticsLogger.resultAccept);

        Intent intent = new Intent(this, SubscriptionsActivity.class);
        startActivity(intent);
        howToPlayShown = false;
    }

    /**
     * Relies on the cached subscription status from MSCachedSubscription.
     */
    private void showUpsellIfNeeded() {
        if (!MSCachedSubscription.getInstance().isSubscribed()) {
            showUpsellDialog();
        }
    }

    /**
     * Dismissals from any other dialog instance are ignored. The upsell follows only when the
     * reported slide is 0, and the reference is cleared so the next request builds a new dialog.
     */
    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dlg, int currentSlide) {
        if (dlg == howToPlayDialog) {
            if (currentSlide == 0) {
                showUpsellIfNeeded();
            }

            howToPlayDialog = null;
        }
    }


    /**
     * -1 marks an absent key, so any stored red value, even 0, counts as a custom colour.
     */
    private boolean hasCustomBirdColor() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        return -1 != prefs.getInt(getString(R.string.flappy_settings_birdcolor_r), -1);
    }

    /**
     * A missing key reads as -1, so both "never saved" and a stored 0 count as no high score.
     */
    private boolean hasNoHighScore() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        long score = prefs.getLong(getString(R.string.flappy_stat_high_score), -1);

        return score < 1;
    }

    /**
     * Time played is always stored for the last session. With no jumps, only that value is
     * committed and the method returns, before totals, the last-played timestamp or analytics are
     * touched. For example, a start at 10000 and an end at 70000 stores 60000 ms.
     */
    private void saveSessionStats() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long endTime = System.currentTimeMillis();
        long timePlayedMillis = endTime - session.startTimeMillis;
        editor.putLong(getString(R.string.flappy_stat_last_session_time_played_millis), timePlayedMillis);

        if (session.jumpCount <= 0) {
            editor.commit();
            return;
        }

        // Each counter that is above zero is added to its stored total; a total that has never
        // been stored starts from 0.
        if (session.jumpCount > 0) {
            long newTotal = prefs.getLong(getString(R.string.flappy_stat_total_jumps), 0);
            newTotal += session.jumpCount;
            editor.putLong(getString(R.string.flappy_stat_total_jumps), newTotal);
        }

        if (session.dodgeCount > 0) {
            long newTotal = prefs.getLong(getString(R.string.flappy_stat_total_dodges), 0);
            newTotal += session.dodgeCount;
            editor.putLong(getString(R.string.flappy_stat_total_dodges), newTotal);
        }

        if (session.gamesFinished > 0) {
            long newTotal = prefs.getLong(getString(R.string.flappy_stat_games_finished), 0);
            newTotal += session.gamesFinished;
            editor.putLong(getString(R.string.flappy_stat_games_finished), newTotal);
        }

        // The stored high score is replaced only when beaten: with 12 stored, a session best of 15
        // writes 15, and a session best of 9 leaves 12.
        if (session.bestScore > 0) {
            long currentHigh = prefs.getLong(getString(R.string.flappy_stat_high_score), 0);

            if (session.bestScore > currentHigh) {
                editor.putLong(getString(R.string.flappy_stat_high_score), session.bestScore);
            }
        }

        if (timePlayedMillis > 0) {
            long currentTotal = prefs.getLong(getString(R.string.flappy_stat_time_played_millis), 0);
            currentTotal = currentTotal + timePlayedMillis;

            editor.putLong(getString(R.string.flappy_stat_time_played_millis), currentTotal);

        }

        editor.putLong(getString(R.string.flappy_stat_time_last_played_millis_since_epoch), endTime);

        // commit writes to storage before returning, so the stats are on disk before the analytics
        // event is logged.
        editor.commit();

        AnalyticsLogger.logFlappyFinished(timePlayedMillis, session.gamesFinished, session.jumpCount, session.dodgeCount);
    }

    /**
     * Runs whether or not a game is active: it plays the thud when sound is on and a player
     * exists, and it vibrates for 100 ms when vibration is on.
     */
    @Override
    public void onCollision() {
        if (soundEnabled && soundPlayer != null) {
            soundPlayer.play(thudSoundId, 0);
        }

        if (vibrationEnabled) {
            VibrationHelper.vibrate(this, 100L);
        }
    }

    @Override
    public void onJump() {
        // Jumps count only while a game is active, so jumps between games are not counted.
        if (session.active) {
            session.jumpCount++;
        }
    }

    @Override
    public void onDodge() {
        // Each dodge adds one to the current score and to the dodge total; the score becomes a
        // candidate for bestScore at game over.
        if (session.active) {
            session.currentScore++;
            session.dodgeCount++;
        }
    }

    @Override
    public void onWebGlVersion(int version) {
        AnalyticsLogger.setUserProperty(AnalyticsLogger.flavorPixiWebGL, "WebGL" + version);
    }

    /**
     * Closes the intro and upsell dialogs if they are showing so the WebGL notice stands alone;
     * either of its buttons finishes the activity.
     */
    @Override
    public void onWebGlUnsupported() {
        FragmentManager fm = getSupportFragmentManager();

        AlertDialogFragment introDialog = (AlertDialogFragment) fm.findFragmentByTag(introDialogTag);

        if (FragmentUtils.isShowing(introDialog)) {
            introDialog.dismiss();
        }

        AlertDialogFragment upsellDialog = (AlertDialogFragment) fm.findFragmentByTag(upsellDialogTag);

        if (FragmentUtils.isShowing(upsellDialog)) {
            upsellDialog.dismiss();
        }

        AlertDialogFragment.show(
                getSupportFragmentManager(),
                webglDialogTag,
                0,
                R.string.flappy_needs_webgl,
                R.string.action_ok,
                0,
                false,
                false,
                null
        );

        AnalyticsLogger.setUserProperty(AnalyticsLogger.flavorPixiWebGL, "Unsupported");
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String customTag, Bundle userArgs) {
        // Routes by the dialog's tag; the webgl notice finishes the activity, the intro opens
        // settings and the upsell opens subscriptions.
        if (customTag.contentEquals(webglDialogTag)) {
            finish();
        } else if (customTag.contentEquals(introDialogTag)) {
            openConfigScreen();
        } else if (customTag.contentEquals(upsellDialogTag)) {
            openSubscriptions();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onNegativeClicked(DialogInterface dialog, String customTag, Bundle userArgs) {
        // The webgl notice finishes the activity either way; dismissing the intro does nothing,
        // and declining the upsell leaves the game.
        if (customTag.contentEquals(webglDialogTag)) {
            finish();
        } else if (customTag.contentEquals(introDialogTag)) {
            // Nothing.
        } else if (customTag.contentEquals(upsellDialogTag)) {
            exitGame();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onGameStart() {
        // A start must not arrive while a game is already active; each game begins with a score of
        // zero.
        Assertions.assertTrue(!session.active);
        session.active = true;
        session.currentScore = 0;
    }

    @Override
    public void playJumpSound() {
        if (soundEnabled && soundPlayer != null) {
            soundPlayer.play(jumpSoundId, 0);
        }
    }

    @Override
    public void onGameOver() {
        // The active guard makes repeated game-over calls count once. For example, games scoring 4
        // and then 7 give gamesFinished 2 and bestScore 7.
        if (session.active) {
            session.active = false;
            session.gamesFinished++;
            session.bestScore = Math.max(session.bestScore, session.currentScore);
        }
    }

    @Override
    public void onGameLoaded() {
        // Colours are applied again here because the calls made in onResume may have run before
        // the page was ready; the game tick starts after they are set.
        applyColorSettings();
        WebViewScripts.evaluate(gameWebView, "beginGameTick();");
    }

    /**
     * Holds the counters for one resume-to-pause stretch; currentScore covers one game, while the
     * other counters build up across games.
     */
    private static class GameSession {
        boolean active = false;
        long currentScore = 0;
        long jumpCount = 0;
        long dodgeCount = 0;
        long gamesFinished = 0;
        long bestScore = 0;
        long startTimeMillis = 0;

        /**
         * Sets every counter back to zero and stamps startTimeMillis, from which saveSessionStats
         * measures the time played.
         */
        void reset() {
            active = false;
            currentScore = 0;
            jumpCount = 0;
            dodgeCount = 0;
            gamesFinished = 0;
            bestScore = 0;
            startTimeMillis = System.currentTimeMillis();
        }
    }
}
