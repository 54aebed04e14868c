/*
 * Runs the 2048 game in two WebViews loaded from bundled HTML: a score page and a game page, each
 * able to call into this activity through an object exposed as "Android". Saved colour settings
 * are pushed into the game page via its setColors script, and score updates and new-game presses
 * are relayed between the pages. Per-session moves, merge counts and finished games collect in
 * GameStats, which is reset on each resume and added to the stored totals on each pause. After
 * resuming, the activity shows the first-configuration notice, the how-to-play dialog or the
 * subscription upsell, in that priority.
 */
package com.cyronia.amblyopia.twentyfortyeight;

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
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import util.Assertions;
import util.RgbColor;
import app.dialog.AlertDialogFragment;
import events.GameEventListener;
import events.NewGameHandler;
import howtoplay.HowToPlayDialogFragment;
import howtoplay.HowToPlayDialogFragment.HowToPlayDialogFragmentListener;
import logging.AnalyticsLogger;
import tfehowtoplay.TFEHowToPlayFirstPage;
import tfehowtoplay.TFEHowToPlaySecondPage;
import tfehowtoplay.TFEHowToPlayThirdPage;
import util.FragmentUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class TFEActivity extends AppCompatActivity
        implements GameEventListener, NewGameHandler, HowToPlayDialogFragmentListener, AlertDialogFragment.OnButtonClickedListener {

    /**
     * Counters for the current visit to the screen; reset() also stamps the start time, while the
     * constructor leaves it at 0 until the first resume.
     */
    private static class GameStats {
        long moveCount;
        /**
         * Element i sums, over all moves this session, the i-th value reported by the game page.
         */
        ArrayList<Long> mergeCounts;
        long gamesFinished;
        long gamesFinishedMoves;
        long sessionStartMillis;

        GameStats() {
            moveCount = 0;
            mergeCounts = new ArrayList<>();
            gamesFinished = 0;
            gamesFinishedMoves = 0;
            sessionStartMillis = 0;
        }

        void reset() {
            moveCount = 0;
            mergeCounts = new ArrayList<>();
            gamesFinished = 0;
            gamesFinishedMoves = 0;
            sessionStartMillis = System.currentTimeMillis();
        }
    }
    WebView scoreWebView;
    WebView gameWebView;
    /**
     * Tags identify which alert dialog a button callback came from.
     */
    private final String introConfigTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
    private final String upsellTag = "FRAGMENT_TAG_UPSELL";
    private HowToPlayDialogFragment howToPlayDialog;
    /**
     * Whether the how-to-play dialog has been shown this session; kept across recreation through
     * the saved state.
     */
    private boolean howToPlayShown = false;
    private GameStats gameStats = new GameStats();

    private void showFirstConfigIntro() {
        AlertDialogFragment.show(getSupportFragmentManager(), introConfigTag,
                0,
                R.string.tfe_needs_first_config_intro,
                R.string.action_ok,
                0,
                false,
                false,
                null);
    }

    private void openConfigScreen() {
        Intent settingsIntent = new Intent(this, TFEConfigActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    public void onNegativeClicked(DialogInterface dialog, String tag, Bundle extras) {
        if (!tag.contentEquals(introConfigTag)) {
            if (tag.contentEquals(upsellTag)) {
                exitGame();
            } else {
                Assertions.fail("Unknown dialog " + dialog.toString());
            }
        }
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String tag, Bundle extras) {
        if (tag.contentEquals(introConfigTag)) {
            openConfigScreen();
        } else if (tag.contentEquals(upsellTag)) {
            openSubscriptions();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An inflation failure of either kind shows the no-WebView notice, logs which kind
            // occurred, and finishes; the return keeps the rest of setup from running on views
            // that were never created.
            setContentView(R.layout.activity_tfe);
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

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scoreWebView = (WebView) findViewById(R.id.scoreWebView);
        // The score page's script calls back through this object, exposed under the name
        // "Android".
        scoreWebView.addJavascriptInterface(new NewGameInterface(this), "Android");
        scoreWebView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = scoreWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        scoreWebView.loadUrl("file:///android_asset/tfe/score.html");
        gameWebView = (WebView) findViewById(R.id.gameWebView);
        // The game page gets its own bridge, plus a client that re-sends the colours once the page
        // finishes loading; DOM storage is enabled so the page can use web storage.
        gameWebView.addJavascriptInterface(new GameScoreInterface(this), "Android");
        gameWebView.setWebViewClient(new GameWebViewClient());
        gameWebView.setVerticalScrollBarEnabled(false);
        WebSettings gameSettings = gameWebView.getSettings();
        gameSettings.setJavaScriptEnabled(true);
        gameSettings.setDomStorageEnabled(true);
        gameWebView.loadUrl("file:///android_asset/tfe/game.html");

        // On recreation, restores the how-to-play dialog reference and the shown flag so
        // onPostResume does not show the dialog again.
        if (null != savedInstanceState) {
            FragmentManager fm = getSupportFragmentManager();
            howToPlayDialog = (HowToPlayDialogFragment)fm.getFragment(savedInstanceState, "TFEHowToPlayDialogFragment");
            howToPlayShown = savedInstanceState.getBoolean("TFEShownHowToPlayThisSession");
        }

        // Registers the shared subscription cache as an observer of this activity's lifecycle.
        getLifecycle().addObserver(MSCachedSubscription.getInstance());

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tfe, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_tfe_howtoplay) {
            showHowToPlayDialog(0);
            return true;
        } else if (id == R.id.action_tfe_settings) {
            Intent settingsIntent = new Intent(this, TFEConfigActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveSessionStats();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Missing colours take priority. Next, how-to-play shows if no moves were ever saved and
        // either it has not been shown this session or it is still showing, in which case
        // showHowToPlayDialog returns at once. Otherwise an unsubscribed user sees the upsell.
        // Example: after the dialog is dismissed, howToPlayShown is true and the dialog is not
        // showing, so the next resume goes to the upsell.
        if (!hasColorSettings()) {
            showFirstConfigIntro();
        } else if (hasNoMovesRecorded() && !(howToPlayShown && !FragmentUtils.isShowing(howToPlayDialog))) {
            showHowToPlayDialog(0);
        } else {
            showUpsellIfUnsubscribed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        noOp();
        // Colours may have changed in the settings screen. If the page is still loading,
        // GameWebViewClient sends them again when it finishes.
        pushColorsToGame();
        // Starts a new session: the counters are cleared and the clock restarted, so the next
        // onPause saves only what happened since this resume.
        gameStats.reset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();
        // The dialog is stored only when isAdded() is true; the shown flag is always stored.
        if (null != howToPlayDialog) {
            if (howToPlayDialog.isAdded()) {
                fm.putFragment(outState, "TFEHowToPlayDialogFragment", howToPlayDialog);
            }
        }

        outState.putBoolean("TFEShownHowToPlayThisSession", howToPlayShown);
    }

    @Override
    public void updateScore(int score, int best, int moves) {
        // Passes the three ints straight into a script call on the score page.
        scoreWebView.loadUrl("javascript:updateScore("+score+","+best+","+moves+");");
    }

    @Override
    public void onNewGamePressed() {
        // Forwards a new-game press to the game page's script.
        gameWebView.loadUrl("javascript:newGamePressed();");
    }

    @Override
    public void onGameFinished(int moves) {
        // Only counted here; the totals reach preferences in saveSessionStats.
        gameStats.gamesFinished += 1;
        gameStats.gamesFinishedMoves += moves;
    }

    @Override
    public void onMove(int[] mergeCounts) {
        gameStats.moveCount += 1;

        // Grows the session list to the incoming length, then adds element-wise. Example: session
        // [3,1] and move [0,2,1] give [3,1,0], then [3,3,1]. A shorter incoming array only updates
        // its leading entries.
        int diff = (mergeCounts.length) - gameStats.mergeCounts.size();
        for(int i = 0; i < diff; i++) {
            gameStats.mergeCounts.add(Long.valueOf(0));
        }

        for (int i = 0; i < mergeCounts.length; i++) {
            long val = gameStats.mergeCounts.get(i);
            val += mergeCounts[i];
            gameStats.mergeCounts.set(i, val);
        }
    }

    private class GameWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            pushColorsToGame();
        }
    }

    private void noOp() {
        return;
    }
    private boolean hasColorSettings() {
        SharedPreferences sharedPref = this.getSharedPreferences(
                this.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        // A stored left red value stands in for the whole colour setup; -1 marks it as never
        // saved.
        return -1 != sharedPref.getInt(this.getString(R.string.tfe_settings_colorleft_r), -1);
    }

    private boolean hasNoMovesRecorded() {
        SharedPreferences prefs = this.getSharedPreferences(
                this.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        // True when the total-moves key is missing (read as -1) or holds 0.
        return prefs.getLong(this.getString(R.string.tfe_stat_total_moves), -1) < 1;
    }

    private void saveMergeCounts(SharedPreferences.Editor editor, ArrayList<Long> counts) {
        Gson gson = new Gson();
        // The list is saved as a JSON array string through the caller's editor; nothing is written
        // until that editor commits.
        String newSerializedMergeCounts = gson.toJson(counts);
        editor.putString(
                this.getString(R.string.tfe_stat_merge_counts),
                newSerializedMergeCounts
        );
    }

    /**
     * Static, so other code can read the stored merge counts with just the preferences; the key
     * string comes from the application instance. A missing key or JSON that fails to parse gives
     * an empty list, never null.
     */
    public static ArrayList<Long> loadMergeCounts(SharedPreferences prefs) {
        Gson gson = new Gson();
        String existingSerializedMergeCounts = prefs.getString(
                AmblyopiaApplication.getInstance().getString(R.string.tfe_stat_merge_counts),
                null);
        Type mergeCountType = new TypeToken<ArrayList<Long>>() {}.getType();

        ArrayList<Long> mergeCounts = null;
        try {
            mergeCounts = gson.fromJson(existingSerializedMergeCounts, mergeCountType);
        } catch (Exception e) {
            mergeCounts = null;
        }

        if (null == mergeCounts) {
            mergeCounts = new ArrayList<>();
        }
        
        return mergeCounts;
    }

    private void pushColorsToGame() {
        SharedPreferences sharedPref = this.getSharedPreferences(
                this.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        RgbColor leftForeground = new RgbColor();
        RgbColor leftBackground = new RgbColor();
        RgbColor rightForeground = new RgbColor();
        RgbColor rightBackground = new RgbColor();

        Resources res = this.getResources();
        // Each channel falls back to its integer resource default when nothing is saved.
        leftForeground.red = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleft_r), res.getInteger(R.integer.default_tfe_colorleft_r));
        leftForeground.green = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleft_g), res.getInteger(R.integer.default_tfe_colorleft_g));
        leftForeground.blue = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleft_b), res.getInteger(R.integer.default_tfe_colorleft_b));
        leftBackground.red = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleftbg_r), res.getInteger(R.integer.default_tfe_colorleftbg_r));
        leftBackground.green = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleftbg_g), res.getInteger(R.integer.default_tfe_colorleftbg_g));
        leftBackground.blue = sharedPref.getInt(this.getString(R.string.tfe_settings_colorleftbg_b), res.getInteger(R.integer.default_tfe_colorleftbg_b));
        rightForeground.red = sharedPref.getInt(this.getString(R.string.tfe_settings_colorright_r), res.getInteger(R.integer.default_tfe_colorright_r));
        rightForeground.green = sharedPref.getInt(this.getString(R.string.tfe_settings_colorright_g), res.getInteger(R.integer.default_tfe_colorright_g));
        rightForeground.blue = sharedPref.getInt(this.getString(R.string.tfe_settings_colorright_b), res.getInteger(R.integer.default_tfe_colorright_b));
        rightBackground.red = sharedPref.getInt(this.getString(R.string.tfe_settings_colorrightbg_r), res.getInteger(R.integer.default_tfe_colorrightbg_r));
        rightBackground.green = sharedPref.getInt(this.getString(R.string.tfe_settings_colorrightbg_g), res.getInteger(R.integer.default_tfe_colorrightbg_g));
        rightBackground.blue = sharedPref.getInt(this.getString(R.string.tfe_settings_colorrightbg_b), res.getInteger(R.integer.default_tfe_colorrightbg_b));

        // Twelve arguments in a fixed order: left foreground, left background, right foreground,
        // right background, each given as red, green, blue.
        String javaScriptCommand = "javascript:setColors(" +
                leftForeground.red + "," +
                leftForeground.green + "," +
                leftForeground.blue + "," +
                leftBackground.red + "," +
                leftBackground.green + "," +
                leftBackground.blue + "," +
                rightForeground.red + "," +
                rightForeground.green + "," +
                rightForeground.blue + "," +
                rightBackground.red + "," +
                rightBackground.green + "," +
                rightBackground.blue + ");";

        gameWebView.loadUrl(javaScriptCommand);
    }

    private void showHowToPlayDialog(int initialPage) {
        // A dialog already on screen is left alone.
        if (FragmentUtils.isShowing(howToPlayDialog)) {
            return;
        }

        // An existing instance, such as one restored in onCreate, is reused; otherwise a
        // three-page dialog is built that starts at initialPage.
        if (null == howToPlayDialog) {
            ArrayList pages = new ArrayList<>();
            pages.add(TFEHowToPlayFirstPage.class);
            pages.add(TFEHowToPlaySecondPage.class);
            pages.add(TFEHowToPlayThirdPage.class);
            howToPlayDialog = new HowToPlayDialogFragment();
            howToPlayDialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
            howToPlayDialog.setPages(pages);
            howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
            howToPlayDialog.setInitialPage(initialPage);
        }
        howToPlayDialog.show(getSupportFragmentManager(), "TFEHowToPlayDialogFragment");
        // Marks the dialog as shown so onPostResume moves on to the upsell once it is dismissed.
        howToPlayShown = true;
    }

    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int pageShownAtDismiss) {
        // Ignores dismissals of a dialog other than the current one.
        if (dialog != howToPlayDialog) {
            return;
        }

        // Only page 0 leads on to the upsell. The reference is cleared so the next request
        // builds a new dialog.
        if (pageShownAtDismiss == 0) {
            showUpsellIfUnsubscribed();
        }

        howToPlayDialog = null;
    }

    private void showUpsellDialog() {
        AlertDialogFragment.show(getSupportFragmentManager(), upsellTag,
                R.string.upsell_dialog_title,
                R.string.upsell_dialog_message_2048,
                R.string.upsell_dialog_subscribe_now,
                R.string.upsell_dialog_dismiss,
                false,
                false,
                null);
    }

    private void exitGame() {
        // Logged as a declined upsell before the activity closes.
        AnalyticsLogger.logUpsellToSubscription("2048 StartGame", AnalyticsLogger.resultDecline);
        finish();
    }

    private void openSubscriptions() {
        AnalyticsLogger.logUpsellToSubscription("2048 StartGame", AnalyticsLogger.resultAccept);
        Intent subscribeIntent = new Intent(this, SubscriptionsActivity.class);
        startActivity(subscribeIntent);
        // Cleared so that, on return, a user with no recorded moves sees how-to-play again before
        // the upsell.
        howToPlayShown = false;
    }

    private void showUpsellIfUnsubscribed() {
        MSCachedSubscription subscription = MSCachedSubscription.getInstance();
        // Subscribed users skip the upsell.
        if (!subscription.isSubscribed()) {
            showUpsellDialog();
        }
    }

    private void saveSessionStats() {
        SharedPreferences prefs = this.getSharedPreferences(
                this.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long now = System.currentTimeMillis();
        // Time elapsed since reset() ran in onResume.
        long sessionPlayTime = now - gameStats.sessionStartMillis;

        // The last session's time is written even when no moves were made.
        editor.putLong(this.getString(R.string.tfe_stat_last_session_time_played_millis), sessionPlayTime);

        // With no moves, only that value is committed; the totals, merge counts and last-played
        // timestamp are left unchanged.
        if (gameStats.moveCount <= 0) {
            editor.commit();
            return;
        }

        if (gameStats.moveCount > 0) {
            long val = prefs.getLong(this.getString(R.string.tfe_stat_total_moves), 0);
            val += gameStats.moveCount;
            editor.putLong(this.getString(R.string.tfe_stat_total_moves), val);
        }

        if (gameStats.mergeCounts.size() > 0) {
            // Stored counts are padded to at least the session's length and summed element-wise.
            // Example: stored [5] plus session [3,3,1] pads to [5,0,0] and becomes [8,3,1].
            ArrayList<Long> mergeCounts = loadMergeCounts(prefs);

            int l = Math.max(0, gameStats.mergeCounts.size() - mergeCounts.size());
            for (int i = 0; i < l; i++) {
                mergeCounts.add(Long.valueOf(0));
            }

            for (int i = 0; i < gameStats.mergeCounts.size(); i++) {
                long val = mergeCounts.get(i);
                val += gameStats.mergeCounts.get(i);
                mergeCounts.set(i, val);
            }

            saveMergeCounts(editor, mergeCounts);
        }

        if (gameStats.gamesFinished > 0) {
            long val = prefs.getLong(this.getString(R.string.tfe_stat_games_finished), 0);
            val += gameStats.gamesFinished;
            editor.putLong(this.getString(R.string.tfe_stat_games_finished), val);
        }

        if (gameStats.gamesFinishedMoves > 0) {
            long val = prefs.getLong(this.getString(R.string.tfe_stat_games_finished_moves), 0);
            val += gameStats.gamesFinishedMoves;
            editor.putLong(this.getString(R.string.tfe_stat_games_finished_moves), val);
        }

        // Non-positive elapsed times are not added to the total.
        if (sessionPlayTime > 0) {
            long val = prefs.getLong(this.getString(R.string.tfe_stat_time_played_millis), 0);
            val += sessionPlayTime;
            editor.putLong(this.getString(R.string.tfe_stat_time_played_millis), val);
        }

        editor.putLong(this.getString(R.string.tfe_stat_time_last_played_millis_since_epoch), now);

        // commit() writes synchronously before the pause completes; afterwards the session's merge
        // counts are logged as a string.
        editor.commit();

        AnalyticsLogger.logTfeFinished(sessionPlayTime, Arrays.toString(gameStats.mergeCounts.toArray()));
    }
}
