/*
 * Hosts the snake game screen: it wires a SnakeView to arrow buttons and swipe gestures that turn
 * the snake, shows the score counter behind a lock unless subscribed, and gathers per-session
 * stats. onResume reloads settings and colors, blanks the view, builds the sound player and
 * restarts the stats; onPause stops the view, releases the player and folds the stats into stored
 * totals. Dialogs pause the snake with mode 0 and later restore the saved mode, from the
 * previousMode field for how-to-play and from a Bundle returned through the tag-keyed button
 * callbacks for the upsell. Directions are coded 1 up, 2 down, 3 right, 4 left throughout.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SubscriptionsActivity;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import java.util.ArrayList;

import app.dialog.AlertDialogFragment;
import logging.AnalyticsLogger;
import util.FragmentUtils;
import howtoplay.HowToPlayDialogFragment;
import game.GameCallback;
import game.GameOverReason;
import snakehowtoplay.HowToPlayPageOne;
import snakehowtoplay.HowToPlayPageThree;
import snakehowtoplay.HowToPlayPageTwo;
import sound.SoundPlayer;
import util.Assertions;
import util.RgbColor;
import util.VibrationHelper;

public class SnakeActivity
		extends AppCompatActivity
		implements GameCallback,
		           View.OnClickListener,
				   HowToPlayDialogFragment.HowToPlayDialogFragmentListener,
				   AlertDialogFragment.OnButtonClickedListener
{
	/**
	 * Counters for the current session only; onGameOver adds to them and saveStats merges them
	 * into the totals kept in the snake preference file.
	 */
	private static class SnakeStats
	{
		long gamesPlayed;
		long totalScore;
		long highScore;
		long wallCrashes;
		long selfCrashes;
		/**
		 * Start of the session on the wall clock, used by saveStats to work out the time played;
		 * only reset sets it from the clock.
		 */
		long sessionStartMillis;

		SnakeStats()
		{
			gamesPlayed = 0;
			totalScore = 0;
			highScore = 0;
			wallCrashes = 0;
			selfCrashes = 0;
			sessionStartMillis = 0;
		}

		/**
		 * Clears every counter and restarts the session clock; onResume calls it, so each span
		 * from resume to pause is saved as its own session.
		 */
		void reset()
		{
			gamesPlayed = 0;
			totalScore = 0;
			highScore = 0;
			wallCrashes = 0;
			selfCrashes = 0;
			sessionStartMillis = System.currentTimeMillis();
		}
	}

	// Constants
	private final String introFragmentTag = "FRAGMENT_TAG_INTRO_FIRST_CONFIG";
	/**
	 * Tags route AlertDialogFragment button callbacks to the right handling in onPositiveClicked
	 * and onNegativeClicked.
	 */
	private final String upsellFragmentTag = "FRAGMENT_TAG_UPSELL";
	/**
	 * Bundle key for the snake mode that showUpsell saves and restorePreviousMode reads back.
	 */
	private final String prevModeKey = "USERDATA_PREV_MODE";

	// Member variables
	private SnakeView snakeView;
	TextView counterText;
	ImageView counterLockImage;
	private ImageButton rightButton , leftButton, upButton, downButton;
	private int unselectedColor, selectedColor;
	/**
	 * Mode to restore when the how-to-play dialog closes; showHowToPlay sets it just before
	 * stopping the view.
	 */
	private int   previousMode = 1;
	/**
	 * Whether how-to-play has been shown this session; it survives recreation through
	 * onSaveInstanceState and is checked in onPostResume.
	 */
	private boolean  howToPlayShown = false;
	private HowToPlayDialogFragment howToPlayDialog;
	GestureDetector.SimpleOnGestureListener flingListener;
	GestureDetector gestureDetector;
	boolean soundEnabled = true;
	boolean vibrationEnabled = true;
	private SoundPlayer soundPlayer;
	private int successSoundId;

	// Stats to update. Use utils for actual preferences.
	private SnakeStats stats = new SnakeStats();

	/**
	 * The fling listener needs only the activity instance, so it is built here; onCreate then
	 * wraps it in the GestureDetector.
	 */
	public SnakeActivity() {
		super();

		// Do this allocation as early as possible!
		flingListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final float MINDISTANCE = 50;
				final float DOMINANCE = 2.0f;
				float leftWestDiff = e1.getX() - e2.getX();
				float rightEastDiff = e2.getX() - e1.getX();
				float topDiff = e1.getY() - e2.getY();
				float bottomDiff = e2.getY() - e1.getY();
				float absLeftWestDiff = Math.abs(leftWestDiff);
				float absTopDiff = Math.abs(topDiff);
				// When X and Y travel are equal, the vertical branch is taken, and its ratio of 1
				// then fails the dominance test.
				if (absLeftWestDiff > absTopDiff) {
					// Swipe across the X
					if (leftWestDiff > MINDISTANCE) {
						if (isSwipeDominant(absLeftWestDiff, absTopDiff, DOMINANCE)) {
							turn(4); // left
						}
					} else if (rightEastDiff > MINDISTANCE) {
						if (isSwipeDominant(absLeftWestDiff, absTopDiff, DOMINANCE)) {
							turn(3); // right
						}
					}
				} else {
					if (topDiff > MINDISTANCE) {
						if (isSwipeDominant(absTopDiff, absLeftWestDiff, DOMINANCE)) {
							turn(1); // up
						}
					} else if (bottomDiff > MINDISTANCE) {
						if (isSwipeDominant(absTopDiff, absLeftWestDiff, DOMINANCE)) {
							turn(2); // down
						}
					}
				}
				// The base listener's result, which is false for SimpleOnGestureListener, is
				// returned whether or not a turn happened.
				return super.onFling(e1, e2, velocityX, velocityY);

			}

			// When crossAxisDiff is 0, float division gives Infinity, so a perfectly straight swipe
			// always passes.
			private boolean isSwipeDominant(float mainAxisDiff, float crossAxisDiff, float threshold) {
				return Math.abs(mainAxisDiff / crossAxisDiff) > threshold;
			}

			// Swallow events so we can get a proper fling.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

		};
	}

	private void showFirstConfigIntro()
	{
		// Passes 0 for the title and the negative label and no user data; the positive click
		// returns to onPositiveClicked under introFragmentTag, which opens the config screen.
		AlertDialogFragment.show( getSupportFragmentManager(), introFragmentTag, 0,
				R.string.snake_needs_first_config_intro, R.string.action_ok, 0, false, false, null);
	}

	private void openConfig()
	{
		// Launch Settings
		Intent snakeConfig = new Intent(this, SnakeConfigActivity.class);
		startActivity(snakeConfig);
	}

	private void loadPreferences()
	{
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Both default to enabled when never saved; onResume re-reads them, so changes made
		// elsewhere take effect on return.
		soundEnabled = defaultPreferences.getBoolean(getString(R.string.pref_sound_enable_key), true);
		vibrationEnabled = defaultPreferences.getBoolean(getString(R.string.pref_vibration_enable_key), true);
	}

	private boolean hasSnakeColorSaved()
	{
		// This is really a saved settings thing, not settings...
		SharedPreferences settings = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

		// Only the snake's red channel is checked: -1 means it was never saved, which onPostResume
		// treats as config not yet done.
		int savedSnakeRed = settings.getInt(getString(R.string.snake_settings_snakecolor_r), -1);
		return -1 != savedSnakeRed;
	}

	private boolean isFirstGame()
	{
		// This is really a saved settings thing, not settings...
		SharedPreferences settings = this.getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

		// A missing key gives -1, and saveStats only adds to the key when a session scored above 0.
		// Players whose games all scored 0 therefore still count as first-timers.
		long totalScore = settings.getLong(getString(R.string.snake_stat_total_scores), -1);
		return totalScore < 1;
	}

	/**
	 * Reads every appearance and speed setting from the snake preference file and pushes them into
	 * snakeView. Colors fall back to resource defaults; the rest fall back to literals: guides on,
	 * walls on, no randomizing, and 600 for the move delay.
	 */
	private void applySnakeColors()
	{
		SharedPreferences settings = this.getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

		// Load color preferences.
		RgbColor snakeColor = new RgbColor();
		RgbColor foodColor = new RgbColor();
		RgbColor bgColor = new RgbColor();

		Resources res = this.getResources();

		snakeColor.red = settings.getInt(getString(R.string.snake_settings_snakecolor_r),res.getInteger(R.integer.default_snake_snakecolor_r));
		snakeColor.green = settings.getInt(getString(R.string.snake_settings_snakecolor_g),res.getInteger(R.integer.default_snake_snakecolor_g));
		snakeColor.blue = settings.getInt(getString(R.string.snake_settings_snakecolor_b),res.getInteger(R.integer.default_snake_snakecolor_b));

		foodColor.red = settings.getInt(getString(R.string.snake_settings_foodcolor_r),res.getInteger(R.integer.default_snake_foodcolor_r));
		foodColor.green = settings.getInt(getString(R.string.snake_settings_foodcolor_g),res.getInteger(R.integer.default_snake_foodcolor_g));
		foodColor.blue = settings.getInt(getString(R.string.snake_settings_foodcolor_b),res.getInteger(R.integer.default_snake_foodcolor_b));

		bgColor.red = settings.getInt(getString(R.string.snake_settings_bgcolor_r),res.getInteger(R.integer.default_snake_bgcolor_r));
		bgColor.green = settings.getInt(getString(R.string.snake_settings_bgcolor_g),res.getInteger(R.integer.default_snake_bgcolor_g));
		bgColor.blue = settings.getInt(getString(R.string.snake_settings_bgcolor_b),res.getInteger(R.integer.default_snake_bgcolor_b));

		boolean guides, randomizeGuides, twinklingGuides, walls;
		guides = settings.getBoolean(getString(R.string.snake_settings_guides),true);
		randomizeGuides = settings.getBoolean(getString(R.string.snake_settings_randomize_guides),false);
		twinklingGuides = settings.getBoolean(getString(R.string.snake_settings_twinkling_guides),false);
		walls = settings.getBoolean(getString(R.string.snake_settings_walls),true);
		long moveDelay = settings.getLong(getString(R.string.snake_settings_movedelay),600);

		// Even if these didn't save, we got their defaults here... ^.^
		snakeView.setSnakeColors(snakeColor, foodColor);
		snakeView.setBGColor(bgColor.toArgb());
		snakeView.setDrawGuides(guides);
		snakeView.setRandomizeGuides(randomizeGuides);
		snakeView.setRandomizeGuidesEveryFrame(twinklingGuides);
		snakeView.setWallsEnabled(walls);
		snakeView.setMoveDelay(moveDelay);
	}

	private void updateControllerColors()
	{
		tintButton(rightButton, unselectedColor);
		tintButton(leftButton, unselectedColor);
		tintButton(upButton, unselectedColor);
		tintButton(downButton, unselectedColor);

		// Draw the selected dir while the game is running
		if(snakeView.getMode() == 2) {
			switch (snakeView.getDirection()) {
				case 1: // up
					tintButton(upButton, selectedColor);
					break;
				case 2: // down
					tintButton(downButton, selectedColor);
					break;
				case 4: // left
					tintButton(leftButton, selectedColor);
					break;
				case 3: // right
					tintButton(rightButton, selectedColor);
					break;
				default:
					break;
			}
		}
	}

	private void setCounterText(long score)
	{
		// A score of 0 or less shows as blank rather than "0"; onGameReset relies on this to
		// clear the counter.
		String scoreString = score > 0 ? String.format("%d", score) : "";
		counterText.setText(scoreString);
	}

	/**
	 * Subscribers see the counter text; everyone else sees the lock image, whose click opens the
	 * upsell through onClick.
	 */
	private void updateCounterLock()
	{
		if(MSCachedSubscription.getInstance().isSubscribed()) {
			counterText.setVisibility(View.VISIBLE);
			counterLockImage.setVisibility(View.GONE);
		} else {
			counterText.setVisibility(View.GONE);
			counterLockImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns early while the dialog is showing, so a second copy is never stacked. The fragment
	 * is built once and then reused, so initialPage only applies when a new one is built.
	 */
	private void showHowToPlay(final int initialPage)
	{
		if(FragmentUtils.isShowing(howToPlayDialog))
			return;

		if(null == howToPlayDialog) {
			ArrayList pages = new ArrayList<>();
			pages.add(HowToPlayPageOne.class);
			pages.add(HowToPlayPageTwo.class);
			pages.add(HowToPlayPageThree.class);

			howToPlayDialog = new HowToPlayDialogFragment();
			howToPlayDialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
			howToPlayDialog.setPages(pages);
			howToPlayDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
			howToPlayDialog.setInitialPage(initialPage);
		}

		// Stop the snake
		previousMode = snakeView.getMode();
		snakeView.setMode(0);

		howToPlayDialog.show(getSupportFragmentManager(), "SnakeHowToPlayDialogFragment");
		howToPlayShown = true;
	}

	/**
	 * Unlike how-to-play, the mode before the pause travels in the dialog's userData Bundle rather
	 * than a field, so it comes back with the button callback.
	 */
	private void showUpsell()
	{
		// Stop the snake while we decide what to do.
		int mode = snakeView.getMode();
		snakeView.setMode(0);

		Bundle userData = new Bundle();
		userData.putInt(prevModeKey, mode);

		AlertDialogFragment.show(
				getSupportFragmentManager(), upsellFragmentTag, R.string.upsell_dialog_title, R.string.upsell_dialog_message_snakefoodcounter, R.string.upsell_dialog_subscribe_now, R.string.upsell_dialog_dismiss, false, false, userData);
	}

	/**
	 * Runs on the upsell's negative button: it logs a decline, then restores the mode saved by
	 * showUpsell. A Bundle without the key yields 0, which leaves the snake stopped.
	 */
	private void restorePreviousMode(Bundle userData)
	{
		// Log the upsell result
		AnalyticsLogger.logUpsellToSubscription("Snake FoodCounter", AnalyticsLogger.resultDecline);

		int mode = userData.getInt(prevModeKey);
		snakeView.setMode(mode);
	}

	/**
	 * The snake stays in mode 0 here; the onResume after returning resets the view anyway.
	 */
	private void openSubscriptions()
	{
		// Log the upsell result
		AnalyticsLogger.logUpsellToSubscription("Snake FoodCounter", AnalyticsLogger.resultAccept);

		Intent subsIntent = new Intent(this, SubscriptionsActivity.class);
		startActivity(subsIntent);
	}

	/**
	 * Vibrates only if getDirection reports a change after setDirection, so a direction the view
	 * ignores gives no buzz; the buttons are retinted either way.
	 */
	private void turn(int direction)
	{
		int currentDir = snakeView.getDirection();

		snakeView.setDirection(direction);

		if(vibrationEnabled && currentDir != snakeView.getDirection()) {
			VibrationHelper.vibrate(this, 20);
		}

		updateControllerColors();
	}

	private void tintButton(ImageButton button, int color)
	{
		// MULTIPLY scales each icon pixel by the color, so white areas take the tint fully and
		// dark areas stay dark.
		button.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Adds each session counter to its stored total only when positive, and keeps the larger of
	 * the stored and session high scores. Example: stored total 40 plus session totalScore 12
	 * gives 52, and since the total grew, the last-played time is stamped as well.
	 */
	private void saveStats()
	{
		String prefFile = getString(R.string.snake_preference_file_key);

		// Write the preferences back out. This is really a saved settings thing, not settings.
		SharedPreferences pref = getSharedPreferences(prefFile, MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		long now = System.currentTimeMillis();
		boolean totalScoreGrew = false;

		// Time since stats.reset in onResume; it is written as the last-session length even when
		// nothing else is saved.
		long sessionMillisPlayed = now - stats.sessionStartMillis;
		editor.putLong(getString(R.string.snake_stat_last_session_time_played_millis), sessionMillisPlayed);

		// The sum is above zero whenever games were played or any time passed, so the else branch
		// commits only the last-session time.
		if(stats.gamesPlayed + sessionMillisPlayed > 0) {
			if (stats.gamesPlayed > 0) {
				long totalGamesPlayed = pref.getLong(getString(R.string.snake_stat_games_played), 0);
				editor.putLong(getString(R.string.snake_stat_games_played), totalGamesPlayed + stats.gamesPlayed);
			}

			if (stats.totalScore > 0) {
				long totalScore = pref.getLong(getString(R.string.snake_stat_total_scores), 0);
				editor.putLong(getString(R.string.snake_stat_total_scores), totalScore + stats.totalScore);
				totalScoreGrew = true;
			}

			if (stats.highScore > 0) {
				long highScore = pref.getLong(getString(R.string.snake_stat_high_score), 0);
				if (stats.highScore > highScore) {
					editor.putLong(getString(R.string.snake_stat_high_score), stats.highScore);
				}
			}

			if (stats.wallCrashes > 0) {
				long loadedWallCrashes = pref.getLong(getString(R.string.snake_stat_wall_crashes), 0);
				editor.putLong(getString(R.string.snake_stat_wall_crashes), loadedWallCrashes + stats.wallCrashes);
			}

			if (stats.selfCrashes > 0) {
				long loadedSelfCrashes = pref.getLong(getString(R.string.snake_stat_self_crashes), 0);
				editor.putLong(getString(R.string.snake_stat_self_crashes), loadedSelfCrashes + stats.selfCrashes);
			}

			if (sessionMillisPlayed > 0) {
				long loadedMillisPlayed = pref.getLong(getString(R.string.snake_stat_time_played_millis), 0);
				editor.putLong(getString(R.string.snake_stat_time_played_millis), loadedMillisPlayed + sessionMillisPlayed);
			}

			if (totalScoreGrew) {
				// This is a date pref, not a time played pref.
				editor.putLong(getString(R.string.snake_stat_time_last_played_millis_since_epoch), now);
			}

			// commit writes synchronously, so the totals are stored before onPause returns and the
			// analytics call below runs.
			editor.commit();

			// Log the stats
			AnalyticsLogger.logSnakeFinished(sessionMillisPlayed, stats.gamesPlayed, stats.totalScore, stats.highScore, stats.wallCrashes, stats.selfCrashes);
		} else {
			editor.commit();
		}
	}

	// HowToPlayDialogFragmentListener methods
	@Override
	public void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int exitReason) {
		// The identity check ignores dismissals from any dialog other than the tracked one;
		// clearing the field makes the next showHowToPlay build a new dialog with its requested
		// page.
		if(dialog == howToPlayDialog) {
			// Dialog's over, son.
			howToPlayDialog = null;

			// Revert to the previous state
			snakeView.setMode(previousMode);
		}
	}

	// GameCallback methods
	@Override
	public void onScoreChanged(long newScore) {

		// Each score change plays the success sound once when sound is on, then shows the new
		// score.
		if (soundEnabled) {
			soundPlayer.play(successSoundId, 0);
		}

		setCounterText(newScore);
	}

	@Override
	public void onGameReset() {
		setCounterText(0);
	}

	@Override
	public void onGameOver(long score, GameOverReason gor) {
		// Update stats
		stats.gamesPlayed += 1;
		stats.totalScore += score;
		stats.highScore = Math.max(stats.highScore, score);

		switch (gor) {
			case GOR_SELFCRASH:
				stats.selfCrashes += 1;
				break;
			case GOR_WALLCRASH:
				stats.wallCrashes += 1;
				break;
		}

		// Refreshing after game over drops the highlight once the view has left mode 2.
		updateControllerColors();
	}

	// AlertFragmentDialog methods
	@Override
	public void onNegativeClicked(DialogInterface dialog, String tag, Bundle userData) {
		if(tag.contentEquals(introFragmentTag)) {
			// Don't care what was clicked, they saw it. End of story.
		} else if(tag.contentEquals(upsellFragmentTag)) {
			restorePreviousMode(userData);
		} else {
			Assertions.fail("Unknown dialog " + dialog.toString());
		}
	}

	@Override
	public void onPositiveClicked(DialogInterface dialog, String tag, Bundle userData) {
		if(tag.contentEquals(introFragmentTag)) {
			openConfig();
		} else if(tag.contentEquals(upsellFragmentTag)){
			// Go buy something! ;)
			openSubscriptions();
		} else {
			Assertions.fail("Unknown dialog " + dialog.toString());
		}
	}

	// View.OnClickListener methods
	@Override
	public void onClick(View v) {
		// The lock image is the only view registered with this listener; any other view trips the
		// assertion.
		if(counterLockImage == v) {
			showUpsell();
		} else {
			// Someone added a control to this screen...
			Assertions.assertTrue(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires views, colors and the gesture detector only; settings, colors and the sound player
		// are loaded in onResume every time the screen returns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snake);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		snakeView = findViewById(R.id.snake);
		snakeView.setGameCallback(this);
		snakeView.setTextView(findViewById(R.id.text));

		// Initialize the gesture detector for swipe controls.
		gestureDetector = new GestureDetector(this, flingListener);

		// Get views
		rightButton = findViewById(R.id.controller_right);
		leftButton = findViewById(R.id.controller_left);
		upButton = findViewById(R.id.controller_up);
		downButton = findViewById(R.id.controller_down);

		// Load colors
		unselectedColor = ResourcesCompat.getColor(getResources(), R.color.snakeControllerUnselected, null);
		selectedColor = ResourcesCompat.getColor(getResources(), R.color.snakeControllerSelected, null);

		// Hook up score
		counterText = findViewById(R.id.counterTextView);
		counterLockImage = findViewById(R.id.counterLockImageView);
		counterLockImage.setOnClickListener(this);

		// Stop early, y'all.
		snakeView.setMode(1);

		// Make sure audio goes to the right stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Restore dialog if we have one
		if(null != savedInstanceState) {
			//Restore the fragment's instance
			FragmentManager fragMan = getSupportFragmentManager();
			// getFragment returns the instance the FragmentManager re-created, so the field again
			// points at the live dialog that FragmentUtils.isShowing and onHowToPlayDismissed
			// compare against.
			howToPlayDialog = (HowToPlayDialogFragment) fragMan.getFragment(savedInstanceState, "SnakeHowToPlayDialogFragment");
			howToPlayShown = savedInstanceState.getBoolean("SnakeShownHowToPlayThisSession");

			// DO NOT allocate, set parent, or set visiblity! This is a recovered fragment!
		}

		// Make sure substate is loaded
		getLifecycle().addObserver(MSCachedSubscription.getInstance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_snake, menu);
		return true;
	}

	public void onDown(View view) {
		// Layout-bound button handlers; their direction numbers match the swipe listener's.
		turn(2);
	}

	public void onLeft(View view) {
		turn(4);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_snake_howtoplay) {
			showHowToPlay(0);
			return true;
		}
		if (id == R.id.action_snake_settings) {
			Intent snakeSettings = new Intent(this, SnakeConfigActivity.class);
			startActivity(snakeSettings);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop running
		snakeView.setMode(0);

		soundPlayer.release();
		// Nulled after release; onResume builds a fresh player before the next game can score.
		soundPlayer = null;

		// Write analytics back out.
		saveStats();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Runs after onResume has reset the view. A missing saved color wins and shows the config
		// intro; otherwise how-to-play opens for a player with no stored score if it has not been
		// shown this session.
		if(!hasSnakeColorSaved()) {
			showFirstConfigIntro();
		} else if(isFirstGame() && (!howToPlayShown || FragmentUtils.isShowing(howToPlayDialog))) {
			// Show how to play
			showHowToPlay(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The order matters: mode 3, reset, then mode 1 blanks the old game before new colors
		// apply, and stats.reset runs last to start the session clock that saveStats measures
		// from.
		updateCounterLock();

		// Load preferences, apply colors
		loadPreferences();

		// Make sure we blank out the old game
		snakeView.setMode(3);
		snakeView.reset();
		snakeView.setMode(1);

		// Anything that has colors needs loaded.
		setCounterText(0);
		applySnakeColors();

		// NOW we can construct.
		soundPlayer = new SoundPlayer(3);
		successSoundId = soundPlayer.load(this, R.raw.success);

		// Update controller colors
		updateControllerColors();

		// Reset stats for analytics
		stats.reset();
	}

	public void onRight(View view) {
		turn(3);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		//Save the fragment's instance
		FragmentManager fragMan = getSupportFragmentManager();
		// Only a dialog still attached to the FragmentManager can be stored; putFragment throws
		// for one that is not added.
		if(null != howToPlayDialog && howToPlayDialog.isAdded()) {
			fragMan.putFragment(savedInstanceState, "SnakeHowToPlayDialogFragment", howToPlayDialog);
		}
		savedInstanceState.putBoolean("SnakeShownHowToPlayThisSession", howToPlayShown);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no view consumed reach here; onDown returning true is what lets the
		// detector go on to see a fling.
		return gestureDetector.onTouchEvent(event);
	}

	public void onUp(View view) {
		turn(1);
	}
}
