package com.cyronia.amblyopia.blockstacker;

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

import blockstackerhowtoplay.HowToPlayPage1;
import blockstackerhowtoplay.HowToPlayPage2;
import blockstackerhowtoplay.HowToPlayPage3;
import blockstackerhowtoplay.HowToPlayPage4;
import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;
import util.Assertions;
import util.RgbColor;
import util.WebViewScripts;
import app.dialog.AlertDialogFragment;
import game.BlockStackerGameCallback;
import howtoplay.HowToPlayDialogFragment;
import logging.AnalyticsLogger;
import util.FragmentUtils;

import java.util.ArrayList;

/**
 * Hosts the block stacker game page in a WebView and receives game events through the JavaScript
 * bridge. Its session stats go into the block stacker preferences file, and the reminder receiver
 * reads the last-played time from that same file.
 */
public class BlockStackerActivity extends AppCompatActivity
        implements BlockStackerGameCallback, HowToPlayDialogFragment.HowToPlayDialogFragmentListener, AlertDialogFragment.OnButtonClickedListener
{
    /**
     * Dialog tags route button clicks in onPositiveClicked and onNegativeClicked, so each must stay
     * unique.
     */
    private final String introFirstConfigTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
    private final String upsellTag = "FRAGMENT_TAG_UPSELL";
    /**
     * Saved in the instance state, so recreating the activity does not reshow the dialog.
     */
    private boolean shownHowToPlayThisSession = false;

    WebView gameWebView;
    private HowToPlayDialogFragment howToPlayDialog;
    /**
     * Stats collect from the reset in onResume until they are saved in onPause.
     */
    private GameStats stats = new GameStats();
    boolean soundEnabled = true;
    boolean vibrationEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflation fails when no WebView is available. The activity finishes and returns so the
        // rest of onCreate never touches missing views.
        try
        {
            setContentView(R.layout.activity_blockstacker);
        }
        catch (InflateException e)
        {
            // WebView is not installed.
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();

            AnalyticsLogger.logLayoutInflationError(getClass().getSimpleName(), e.toString());
            finish();
            return;
        }
        catch(Exception e)
        {
            // its a different error, still can't do anything but fail
            Toast.makeText(this, R.string.toast_no_webview, Toast.LENGTH_LONG).show();

            AnalyticsLogger.logSetContentViewError(getClass().getSimpleName(), e.toString());
            finish();
            return;
        }

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the WebView for the game to initialize the JavaScript bridge and setup the callbacks
        gameWebView = findViewById(R.id.gameWebView);
        // A JavaScript interface becomes visible only on the next page load, so it is registered
        // before loadUrl. Page scripts call it as "Android".
        gameWebView.addJavascriptInterface(new BlockStackerJsBridge(this), "Android");

        // configure webview options
        gameWebView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = gameWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);         // enable the DOM storage API's for the javascript being run in the web view, this allows localStorage to be written to

        gameWebView.loadUrl("file:///android_asset/blockstacker/blockstackergame.html");

        // The fragment key here must match the one used in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            // restore the "How To Play" dialog if it was shown before the activity was recreated
            howToPlayDialog = (HowToPlayDialogFragment)getSupportFragmentManager().getFragment(savedInstanceState, "BlockStackerHowToPlayDialogFragment");
            shownHowToPlayThisSession = savedInstanceState.getBoolean("BlockStackerShownHowToPlayThisSession");
        }

        // hook the subscription monitor up to this activity's lifecycle
        getLifecycle().addObserver(MSCachedSubscription.getInstance());

        // Makes the rocker volume controls modify the game volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blockstacker, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_blockstacker_howtoplay)
        {
            // The menu always opens the guide at the first page.
            showHowToPlay(0);
            return true;
        }
        else if(id == R.id.action_blockstacker_settings)
        {
            // open the config activity
            Intent startBlockStackerConfigIntent = new Intent(this, BlockStackerConfigActivity.class);
            startActivity(startBlockStackerConfigIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostResume()
    {
        // Dialogs are shown here, after fragments have resumed. Priority is config intro, then the
        // first-play guide, then the upsell. When the guide is already showing, showHowToPlay only
        // pauses the game again. A user who is not subscribed sees the upsell on every resume that
        // reaches it.
        super.onPostResume();

        // show first config intro dialog if never configured
        if(!isConfigured())
        {
            showFirstConfigIntro();
        }
        else if(isFirstPlay() && (!shownHowToPlayThisSession || FragmentUtils.isShowing(howToPlayDialog)))
        {
            // no high score saved yet
            showHowToPlay(0);
        }
        else
        {
            checkUpsell();
        }
    }


    /**
     * Called by the operating system when this {@link BlockStackerActivity} is re-awoken (the Activity
     * instance was suspended but not destroyed when pushed to the background and re-opened).
     */
    @Override
    protected void onResume()
    {
        // Colors pushed here may arrive before the page has loaded, so onGameLoaded applies them
        // again. The stats reset marks this resume as the start of the timed session.
        super.onResume();
        doNothing();

        // load user interactability preferences
        loadSoundAndVibrationPrefs();

        // set the game colors once and for all, from saved preferences
        applyGameColors();

        // reset stats
        stats.reset();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();

        // The dialog is stored only under this condition, and the key must match the one read in
        // onCreate.
        if(null != howToPlayDialog && howToPlayDialog.isAdded())
        {
            // attach the How To Play dialog data to the saved instance bundle
            fm.putFragment(outState,"BlockStackerHowToPlayDialogFragment", howToPlayDialog);
        }

        outState.putBoolean("BlockStackerShownHowToPlayThisSession", shownHowToPlayThisSession);
    }


    @Override
    protected void onPause()
    {
        // Stats are written before super.onPause. Each resume-to-pause span is saved as its own
        // session and added to the totals.
        saveStats();

        super.onPause();
    }


    private void loadSoundAndVibrationPrefs()
    {
        // load saved preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        soundEnabled = sharedPrefs.getBoolean(getString(R.string.pref_sound_enable_key), true);
        vibrationEnabled = sharedPrefs.getBoolean(getString(R.string.pref_vibration_enable_key), true);
    }

    /**
     * Colors missing from preferences fall back to integer resource defaults.
     */
    private void applyGameColors()
    {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        RgbColor activeColor = new RgbColor();
        RgbColor staticColor = new RgbColor();
        RgbColor bgColor = new RgbColor();
        RgbColor guideColor = new RgbColor();

        Resources r = getResources();
        activeColor.red = prefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_r), r.getInteger(R.integer.default_blockstacker_activeblockcolor_r));
        activeColor.green = prefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_g), r.getInteger(R.integer.default_blockstacker_activeblockcolor_g));
        activeColor.blue = prefs.getInt(getString(R.string.blockstacker_settings_activeblockcolor_b), r.getInteger(R.integer.default_blockstacker_activeblockcolor_b));
        staticColor.red = prefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_r), r.getInteger(R.integer.default_blockstacker_staticblockcolor_r));
        staticColor.green = prefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_g), r.getInteger(R.integer.default_blockstacker_staticblockcolor_g));
        staticColor.blue = prefs.getInt(getString(R.string.blockstacker_settings_staticblockcolor_b), r.getInteger(R.integer.default_blockstacker_staticblockcolor_b));
        bgColor.red = prefs.getInt(getString(R.string.blockstacker_settings_bgcolor_r), r.getInteger(R.integer.default_blockstacker_bgcolor_r));
        bgColor.green = prefs.getInt(getString(R.string.blockstacker_settings_bgcolor_g), r.getInteger(R.integer.default_blockstacker_bgcolor_g));
        bgColor.blue = prefs.getInt(getString(R.string.blockstacker_settings_bgcolor_b), r.getInteger(R.integer.default_blockstacker_bgcolor_b));
        boolean drawGuideDots = prefs.getBoolean(getString(R.string.blockstacker_settings_guidedots), true);
        boolean drawGuideLines = prefs.getBoolean(getString(R.string.blockstacker_settings_guidelines), true);
        guideColor.red = prefs.getInt(getString(R.string.blockstacker_settings_guidecolor_r), r.getInteger(R.integer.default_blockstacker_guidecolor_r));
        guideColor.green = prefs.getInt(getString(R.string.blockstacker_settings_guidecolor_g), r.getInteger(R.integer.default_blockstacker_guidecolor_g));
        guideColor.blue = prefs.getInt(getString(R.string.blockstacker_settings_guidecolor_b), r.getInteger(R.integer.default_blockstacker_guidecolor_b));

        // set up the colors with JavaScript calls and redraw the game
        WebViewScripts.evaluate(gameWebView, "setBGColor(" + bgColor.toJsString() + ");");
        WebViewScripts.evaluate(gameWebView, "setActiveBlockColor(" + activeColor.toJsString() + ");");
        WebViewScripts.evaluate(gameWebView, "setStaticBlockColor(" + staticColor.toJsString() + ");");

        // calls the setter of the guide colors, automatically setting if the guides are visible or not, and then redraws the game
        boolean isGuideColorSet = (guideColor.red != bgColor.red);
        String scriptToSetGuideColorAndVisibility = "setGuideColor(" + guideColor.toJsString() + ");"
                + "setGuideDotsVisible("     + (isGuideColorSet && drawGuideDots)    + ");"
                + "setGuideLinesVisible("    + (isGuideColorSet && drawGuideLines)   + ");";
        WebViewScripts.evaluate(gameWebView, scriptToSetGuideColorAndVisibility);

        WebViewScripts.evaluate(gameWebView, "drawEverything();");
    }


    private boolean isConfigured()
    {
        // -1 marks a key never written, and any stored value counts as configured.
        return -1 != getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE).getInt(getString(R.string.blockstacker_settings_activeblockcolor_r), -1);
    }


    /**
     * Returns true if no high score above zero has been saved yet.
     */
    private boolean isFirstPlay()
    {
        // A missing key (-1) and a 0 both count. saveStats stores a high score only above 0, so
        // this stays true until some game scores.
        return 1 > getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE).getLong(getString(R.string.blockstacker_stat_high_score), -1);
    }


    private void showFirstConfigIntro()
    {
        AlertDialogFragment.show(getSupportFragmentManager(), introFirstConfigTag, 0, R.string.blockstacker_needs_first_config_intro, R.string.action_ok, 0, false, false, null);
    }


    private void openConfigActivity()
    {
        // Launch new activity to configure colors and other related game mechanic preferences
        Intent blockStackerConfig = new Intent(this, BlockStackerConfigActivity.class);
        startActivity(blockStackerConfig);
    }


    private void showHowToPlay(int startPageIndex)
    {
        // The game pauses even when the dialog is already up.
        WebViewScripts.evaluate(gameWebView, "pauseGame();");

        if(FragmentUtils.isShowing(howToPlayDialog))
        {
            // don't want duplicate dialogs showing up
            return;
        }

        // An existing instance, including one restored after recreation, is reused with its page
        // state. The start page applies only to a newly built dialog.
        if(howToPlayDialog == null)
        {
            ArrayList availableFragments = new ArrayList<>();

            availableFragments.add(HowToPlayPage1.class);
            availableFragments.add(HowToPlayPage2.class);
            availableFragments.add(HowToPlayPage3.class);
            availableFragments.add(HowToPlayPage4.class);

            howToPlayDialog = new HowToPlayDialogFragment();
            howToPlayDialog.setSizeFractions(0.80f, 0.70f, 0.50f, 0.90f);
            howToPlayDialog.setPages(availableFragments);
            howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
            howToPlayDialog.setInitialPage(startPageIndex);
        }

        howToPlayDialog.show(getSupportFragmentManager(), "BlockStackerHowToPlayDialogFragment");
        shownHowToPlayThisSession = true;
    }


    private void showUpsell()
    {
        AlertDialogFragment.show(getSupportFragmentManager(), upsellTag, R.string.upsell_dialog_title, R.string.upsell_dialog_message_blockstacker, R.string.upsell_dialog_subscribe_now, R.string.upsell_dialog_dismiss, false, false, null);
    }


    /**
     * Dismissing the upsell logs a decline and closes the game activity.
     */
    private void exitGame()
    {
        AnalyticsLogger.logUpsellToSubscription("BlockStacker StartGame", AnalyticsLogger.resultDecline);
        finish();
    }


    /**
     * Clearing the flag lets the first-play guide return after the subscriptions screen if still
     * nothing has been scored.
     */
    private void onUpsellSubscribe()
    {
        AnalyticsLogger.logUpsellToSubscription("BlockStacker StartGame", AnalyticsLogger.resultAccept);
        // open the subscriptions window
        startActivity(new Intent(this, SubscriptionsActivity.class));

        shownHowToPlayThisSession = false;
    }


    private void checkUpsell()
    {
        // show the upsell if the user is not already subscribed
        if(!MSCachedSubscription.getInstance().isSubscribed())
        {
            // show the upsell
            showUpsell();
        }
    }


    /**
     * Totals change only by positive amounts, so an idle session leaves them alone. The
     * last-played time is always written, which suppresses the reminder even when no game
     * finished.
     */
    private void saveStats()
    {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        long now = System.currentTimeMillis();
        long timePlayedDuration = now - stats.startTimeMillis;

        prefsEditor.putLong(getString(R.string.blockstacker_stat_last_session_time_played_millis), timePlayedDuration);

        // The high score is replaced only by a higher value.
        if(stats.bestScore > 0)
        {
            long currentBest = prefs.getLong(getString(R.string.blockstacker_stat_high_score), 0);

            if(stats.bestScore > currentBest)
            {
                prefsEditor.putLong(getString(R.string.blockstacker_stat_high_score), stats.bestScore);
            }
        }

        if(stats.totalLines > 0)
        {
            prefsEditor.putLong(getString(R.string.blockstacker_stat_total_lines), prefs.getLong(getString(R.string.blockstacker_stat_total_lines), 0) + stats.totalLines);
        }

        if(stats.gamesFinished > 0)
        {
            prefsEditor.putLong(getString(R.string.blockstacker_stat_games_finished), prefs.getLong(getString(R.string.blockstacker_stat_games_finished), 0) + stats.gamesFinished);
        }

        if(timePlayedDuration > 0)
        {
            prefsEditor.putLong(getString(R.string.blockstacker_stat_time_played_millis), prefs.getLong(getString(R.string.blockstacker_stat_time_played_millis), 0) + timePlayedDuration);
        }

        // always attempted a play
        prefsEditor.putLong(getString(R.string.blockstacker_stat_time_last_played_millis_since_epoch), now);

        // commit writes synchronously, so the data is stored before the activity goes on pausing.
        prefsEditor.commit();

        // log the session stats
        AnalyticsLogger.logBlockStackerFinished(timePlayedDuration, stats.bestScore, stats.totalLines, stats.gamesFinished);
    }


    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dialogFragment, int finalIndex)
    {
        // Callbacks from a dialog that is no longer current are ignored. Clearing the reference
        // makes the next showHowToPlay build a fresh dialog.
        if(dialogFragment == howToPlayDialog)
        {
            // Closing the guide on the first page is followed by the upsell check.
            if(finalIndex == 0)
            {
                checkUpsell();
            }

            howToPlayDialog = null;
        }
    }


    @Override
    public void onGameLoaded()
    {
        applyGameColors();
    }


    @Override
    public void onGameOver(int score)
    {
        if(score > stats.bestScore)
        {
            stats.bestScore = score;
        }

        stats.gamesFinished++;
    }

    @Override
    public void onLinesCleared(int lineCount)
    {
        stats.totalLines += lineCount;
    }


    /**
     * Button listener for {@link AlertDialogFragment.OnButtonClickedListener AlertDialogFragment
     * button(s)} shown in this {@link BlockStackerActivity}.
     */
    @Override
    public void onPositiveClicked(DialogInterface dialog, String dialogTag, Bundle dialogBundle)
    {
        if(dialogTag.contentEquals(introFirstConfigTag))
        {
            // first time playing, the positive button redirects to the config activity
            openConfigActivity();
        }
        else if(dialogTag.contentEquals(upsellTag))
        {
            onUpsellSubscribe();
        }
        else
        {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }


    @Override
    public void onNegativeClicked(DialogInterface dialog, String dialogTag, Bundle dialogBundle)
    {
        if(dialogTag.contentEquals(introFirstConfigTag))
        {
            // first time playing, nothing to do here
        }
        else if(dialogTag.contentEquals(upsellTag))
        {
            exitGame();
        }
        else
        {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }


    /**
     * Small utility class to hold the game statistics for easy saving and resetting of them.
     */
    private static class GameStats
    {
        /**
         * startTimeMillis stays 0 until the first reset.
         */
        GameStats(){}

        long bestScore = 0;
        long totalLines = 0;
        long gamesFinished = 0;
        long startTimeMillis = 0;

        void reset()
        {
            this.bestScore = 0;
            this.totalLines = 0;
            this.gamesFinished = 0;
            this.startTimeMillis = System.currentTimeMillis();
        }
    }

    private void doNothing()
    {
        // nothing
    }
}
