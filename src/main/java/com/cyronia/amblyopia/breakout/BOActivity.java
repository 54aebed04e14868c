/*
 * Runs the Breakout start screen. It shows the difficulty spinner, the never-lose-ball check box,
 * the resume button and the high score, and it starts GameActivity for a new or resumed game. Game
 * options are kept through GameActivity's static methods. onResume loads them from shared
 * preferences, refreshControls copies them into the widgets, the widget handlers write changes
 * back into GameActivity, and onPause commits them to preferences. After resuming, onPostResume
 * shows a notice that opens BOConfigActivity until a ball color is saved; otherwise it shows How
 * to Play to players who have started no game.
 */
package com.cyronia.amblyopia.breakout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import breakouthowtoplay.HowToPlayPageOne;
import breakouthowtoplay.HowToPlayPageThree;
import breakouthowtoplay.HowToPlayPageTwo;
import com.cyronia.amblyopia.R;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;
import util.Assertions;
import app.dialog.AlertDialogFragment;
import howtoplay.HowToPlayDialogFragment;
import logging.AnalyticsLogger;
import util.FragmentUtils;

import java.util.ArrayList;

public class BOActivity
        extends androidx.appcompat.app.AppCompatActivity
        implements AdapterView.OnItemSelectedListener,
                HowToPlayDialogFragment.HowToPlayDialogFragmentListener,
                AlertDialogFragment.OnButtonClickedListener
{
    /**
     * Loaded in loadGameSettings and only displayed; this activity never writes it back.
     */
    private long                highScore;
    /**
     * Identifies the first-configuration notice, so the button callbacks can tell its buttons from
     * those of other dialogs.
     */
    private final String        introFragmentTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
    /**
     * Built once in showHowToPlay and reused until onHowToPlayDismissed clears it. After
     * recreation, onCreate restores it from the fragment manager.
     */
    private HowToPlayDialogFragment howToPlayDialog;
    /**
     * Kept across recreation through onSaveInstanceState, so rotating the screen does not open the
     * dialog a second time.
     */
    private boolean             howToPlayShownThisSession = false;

    private void showFirstConfigIntro()
    {
        // Pressing OK reaches onPositiveClicked under this tag, which then opens the configuration
        // screen.
        AlertDialogFragment.show(getSupportFragmentManager(),
                introFragmentTag,
                0,
                R.string.breakout_needs_first_config_intro,
                R.string.action_ok,
                0,
                false,
                false,
                null);
    }

    private void openConfig()
    {
        Intent intent = new Intent(BOActivity.this, BOConfigActivity.class);
        startActivity(intent);
    }

    private boolean hasBallColorConfig()
    {
        SharedPreferences sharedPref =
                getSharedPreferences(getString(R.string.breakout_preference_file_key),
                        Context.MODE_PRIVATE);
        // -1 marks a missing red component; any stored value, including 0, counts as a configured
        // ball color.
        int savedBallRed = sharedPref.getInt(getString(R.string.breakout_settings_ballcolor_r), -1);
        return (-1 != savedBallRed);
    }

    private boolean hasNoGamesPlayed()
    {
        SharedPreferences sharedPref =
                getSharedPreferences(getString(R.string.breakout_preference_file_key),
                        Context.MODE_PRIVATE);
        // A missing key reads as -1, so both an absent statistic and a count of 0 mean no games
        // have been played.
        long gamesStarted = sharedPref.getLong(getString(R.string.breakout_stat_games_played), -1);

        return (gamesStarted < 1);
    }

    private void showHowToPlay(int initialFragIdx)
    {
        // A call made while the dialog is already on screen, for example from onPostResume,
        // changes nothing.
        if (FragmentUtils.isShowing(howToPlayDialog)) {
            return;
        }

        // initialFragIdx only takes effect when the dialog is built here; a kept instance stays on
        // the page set when it was created.
        if (null == howToPlayDialog) {
            ArrayList howToPlayPages = new ArrayList<>();
            howToPlayPages.add(HowToPlayPageOne.class);
            howToPlayPages.add(HowToPlayPageTwo.class);
            howToPlayPages.add(HowToPlayPageThree.class);

            // Initialize HowToPlayDialogFragment
            howToPlayDialog = new HowToPlayDialogFragment();
            howToPlayDialog.setSizeFractions(0.80f, 0.70f, 0.50f, 0.90f);
            howToPlayDialog.setPages(howToPlayPages);
            howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
            howToPlayDialog.setInitialPage(initialFragIdx);
        }

        howToPlayDialog.show(getSupportFragmentManager(), "BOHowToPlayDialogFragment");
        // Set on every show, so onPostResume does not open the dialog again for a player who has
        // not yet played.
        howToPlayShownThisSession = true;
    }

    private void loadGameSettings()
    {
        SharedPreferences sharedPref =
                getSharedPreferences(getString(R.string.breakout_preference_file_key),
                                        Context.MODE_PRIVATE);

        // Settings are pushed into GameActivity here, so refreshControls, which onResume calls
        // afterwards, shows the saved values.
        int difficulty = sharedPref.getInt(getString(R.string.breakout_settings_difficulty),
                GameActivity.getDefaultDifficulty());
        GameActivity.setDifficulty(difficulty);
        boolean neverLoseBall = sharedPref.getBoolean(getString(R.string.breakout_settings_neverloseball), false);
        GameActivity.setNeverLoseBall(neverLoseBall);

        // Load high score
        highScore = sharedPref.getLong(getString(R.string.breakout_stat_high_score), 0L);
    }


    private void saveGameSettings()
    {
        // We use android.content.SharedPreferences.Editor to persist user-modifiable settings
        SharedPreferences sharedPref =
                getSharedPreferences(getString(R.string.breakout_preference_file_key),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putInt(getString(R.string.breakout_settings_difficulty), GameActivity.getDifficulty());
        sharedPrefEditor.putBoolean(getString(R.string.breakout_settings_neverloseball),
                GameActivity.getNeverLoseBall());

        // commit writes synchronously before onPause returns, unlike apply. The high score is not
        // written here.
        sharedPrefEditor.commit(); // Do it now
    }

    private void startGame()
    {
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
    }
    /**
     * The spinner position is used directly as the difficulty index, matching onItemSelected,
     * which stores the selected position.
     */
    private void refreshControls()
    {
        // Sync the UI with current game state
        ((Spinner)findViewById(R.id.spinner_difficultyLevel)).setSelection(GameActivity.getDifficulty());
        ((Button)findViewById(R.id.button_resumeGame)).setEnabled(GameActivity.isGameActive());
        ((CheckBox)findViewById(R.id.checkbox_neverLoseBall)).setChecked(GameActivity.getNeverLoseBall());
        ((TextView)findViewById(R.id.text_highScore)).setText(String.valueOf(highScore));
    }

    //
    // AlertDialogFragment.OnButtonClickedListener implementation
    //
    @Override
    public void onPositiveClicked(DialogInterface dialog, String tag, Bundle args)
    {
        // Any tag other than the intro notice's is reported as an assertion failure.
        if (tag.contentEquals(introFragmentTag)) {
            // Welcome dialog with "OK" button was dismissed by the user,
            // so open configuration
            openConfig();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }

    }

    @Override
    public void onNegativeClicked(DialogInterface dialog, String tag, Bundle args)
    {
        // Declining the intro notice does nothing; the notice appears again on the next resume as
        // long as no ball color is saved.
        if (tag.contentEquals(introFragmentTag)) {
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    public void clickNewGame(View view)
    {
        String[] difficultyNames = getResources().getStringArray(R.array.breakout_difficulty_level_names);
        int difficultyIdx = GameActivity.getDifficulty();
        // An index outside the names array is logged as, for example, Invalid(5) instead of
        // throwing.
        AnalyticsLogger.logBrickAwayNewGame((difficultyIdx >= 0 && difficultyIdx < difficultyNames.length)
                        ? difficultyNames[difficultyIdx]
                        : "Invalid(" + difficultyIdx + ")",
                GameActivity.getNeverLoseBall());

        // Checked before resetGame, so the log still sees the game that the new one replaces.
        if (GameActivity.isGameActive()) {
            AnalyticsLogger.logBrickAwaySaveGameInvalidated(getString(R.string.analytics_label_Breakout_SaveInv_StartedNewGame));
        }

        GameActivity.resetGame();

        startGame();
    }

    public void clickResumeGame(View view)
    {
        AnalyticsLogger.logBrickAwayResumeGame();

        startGame();
    }

    public void clickNeverLoseBall(View view)
    {
        boolean checked = ((CheckBox) view).isChecked();

        // A toggle during an active game is logged with the new value appended, for example ->
        // true.
        if (GameActivity.isGameActive()) {
            AnalyticsLogger.logBrickAwaySaveGameInvalidated(getString(R.string.analytics_label_Breakout_SaveInv_NeverLoseBallChanged)
                                                                + " -> " + checked);
        }

        GameActivity.setNeverLoseBall(checked);
        refreshControls();
    }

    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int resultCode) {
        // Only the tracked dialog is forgotten; the next showHowToPlay then builds a new one that
        // opens on the requested page.
        if (dialog == this.howToPlayDialog) {
            this.howToPlayDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the difficulty spinner
        Spinner difficultySpinner = (Spinner) findViewById(R.id.spinner_difficultyLevel);
        ArrayAdapter<CharSequence> difficultyAdapter
                = ArrayAdapter.createFromResource(this,
                                        R.array.breakout_difficulty_level_names,
                                        android.R.layout.simple_spinner_item);
        difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        difficultySpinner.setAdapter(difficultyAdapter);
        difficultySpinner.setOnItemSelectedListener(this);

        // Enable changing of media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Restore state, if desired
        if (null != savedInstanceState) {
            // How to Play Dialog
            howToPlayDialog = (HowToPlayDialogFragment) getSupportFragmentManager().getFragment(savedInstanceState, "BOHowToPlayDialogFragment");
            // The key constant is an instance field declared further down; instance initializers
            // run before onCreate, so it is already set here.
            howToPlayShownThisSession = savedInstanceState.getBoolean(BOShownHowToPlayThisSession);
        }

        // Set up subscription purchase stuff
        MSCachedSubscription cachedSubscription = MSCachedSubscription.getInstance();
        // Registered as a lifecycle observer, so the cached subscription receives this activity's
        // lifecycle events.
        getLifecycle().addObserver(cachedSubscription);

    }

    //
    // Implementation of OnItemSelectedListener
    //
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        int newDifficultyIdx = parent.getSelectedItemPosition();

        // Changing difficulty during an active game is logged with both indexes, for example "1 ->
        // 2". Reselecting the same difficulty keeps the game and logs nothing.
        if (GameActivity.isGameActive() && GameActivity.getDifficulty() != newDifficultyIdx) {
            int oldDifficultyIdx = GameActivity.getDifficulty();
            AnalyticsLogger.logBrickAwaySaveGameInvalidated(getString(R.string.analytics_label_Breakout_SaveInv_DifficultyChanged)
                                            + " " + oldDifficultyIdx + " -> " + newDifficultyIdx);
        }

        // Reselecting the same difficulty still calls setDifficulty, with an unchanged value.
        GameActivity.setDifficulty(newDifficultyIdx);
        refreshControls();
    }

    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add menu items to action bar
        getMenuInflater().inflate(R.menu.menu_breakout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The How to Play case has no break, but it is the last case, so nothing falls through.
        // Unmatched items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_breakout_settings: {

                // Open settings
                handled = true;
                Intent intent = new Intent(this, BOConfigActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.action_breakout_howtoplay:
            {
                // Display "How to Play" dialog
                handled = true;
                showHowToPlay(0);
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Options changed on this screen are in preferences before another activity, such as
        // GameActivity or BOConfigActivity, takes over.
        saveGameSettings();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Runs after onResume has loaded the settings. The notice takes priority, and How to Play
        // is considered only once a ball color exists. If the dialog is already showing,
        // showHowToPlay returns without any change.
        if (!hasBallColorConfig()) {
            // Display welcome dialog until the ball color has been configured
            showFirstConfigIntro();
        } else if (hasNoGamesPlayed() && (!howToPlayShownThisSession || FragmentUtils.isShowing(howToPlayDialog)))
        {
            // Display "How to Play" for players who haven't played a game yet
            showHowToPlay(0);
        }
    }

    private final String BOShownHowToPlayThisSession = "BOShownHowToPlayThisSession";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // How to Play Dialog
        FragmentManager fragManager = getSupportFragmentManager();
        // putFragment needs a fragment that has been added to the manager, so a dialog that was
        // built but is not shown is not saved.
        if ((howToPlayDialog != null) && howToPlayDialog.isAdded()) {
            fragManager.putFragment(outState, "BOHowToPlayDialogFragment", howToPlayDialog);
        }

        outState.putBoolean(BOShownHowToPlayThisSession, howToPlayShownThisSession);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The hook runs before settings are loaded, and refreshControls runs last so the widgets
        // show the loaded values.
        onResumeHook();
        loadGameSettings();
        refreshControls();
    }

    // Intentionally empty
    private void onResumeHook() {
    }

}
