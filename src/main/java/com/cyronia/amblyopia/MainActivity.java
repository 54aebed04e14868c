/*
 * Runs the app's main menu screen. It wires a toolbar and navigation drawer, maps eight tagged
 * menu tiles to the activities they launch, and shows a "last played" line for seven of them, read
 * from each activity's own preferences file. Every resume reloads the vibration and
 * feedback-button settings, refreshes those texts and unblocks the menu. After each resume it
 * shows a first-run tutorial or an upgrade dialog, and only when neither is showing or shown does
 * it try a rating prompt gated on stored play times. The version code 60 written in onPause is
 * what later marks the user as not new. It also receives billing callbacks, turning entitlement
 * results into a subscribed flag and analytics events.
 */
package com.cyronia.amblyopia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.cyronia.amblyopia.about.AboutActivity;
import com.cyronia.amblyopia.agweb.AGWebActivity;
import com.cyronia.amblyopia.blockstacker.BlockStackerActivity;
import com.cyronia.amblyopia.breakout.BOActivity;
import com.cyronia.amblyopia.characterchart.CCActivity;
import com.cyronia.amblyopia.flappy.FlappyActivity;
import com.cyronia.amblyopia.snake.SnakeActivity;
import com.cyronia.amblyopia.twentyfortyeight.TFEActivity;
import com.cyronia.mslibraries.msbilling.core.MSBillingService;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import app.dialog.AlertDialogFragment;
import logging.AnalyticsLogger;
import results.MSInAppMessageResult;
import results.MSBillingResult;
import results.MSEntitlementsResult;
import results.MSBillingResultListener;
import results.MSProductInfoResult;
import models.MSProductInfo;
import models.MSEntitlement;
import helpers.StoreUtils;
import util.FragmentUtils;
import util.StringUtils;
import engage.Engagement;
import engage.EngagementBuilder;
import engageprompts.PromptEngagement;
import engagerules.CountRule;
import engagerules.DefaultRule;
import engagerules.IntervalRule;
import extras.ShareHelper;
import extras.UpgradeInfoDialogFragment;
import feedback.FeedbackHelper;
import newuser.NewUserPageOne;
import newuser.NewUserPageThree;
import newuser.NewUserPageTwo;
import howtoplay.HowToPlayDialogFragment;
import reminders.ReminderScheduler;
import app.billing.BillingSkus;
import util.Assertions;
import util.TimeUtils;
import util.UserTypeTracker;
import util.VibrationHelper;
import util.WebViewScripts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
        implements HowToPlayDialogFragment.HowToPlayDialogFragmentListener,
        AlertDialogFragment.OnButtonClickedListener,
        MSBillingResultListener {

    /**
     * Static and shared across instances; only used to pick a random encouragement line in
     * buildLastPlayedText.
     */
    private static final Random random = new Random();
    /**
     * onPause uses this tag to find and dismiss the WebView alert, and the dialog button callbacks
     * compare against it to recognise that alert.
     */
    private final String webNeedsNewerTag = "FRAGMENT_TAG_WEB_NEEDS_NEWER_ANDROID";
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Each tile gets an integer tag from 0 to 7 in onCreate, and onMainMenuItemClicked switches on
     * that tag to pick the activity to start.
     */
    RelativeLayout letterHuntButtonLayout;
    RelativeLayout snakeButtonLayout;
    RelativeLayout breakoutButtonLayout;
    RelativeLayout tfeButtonLayout;
    RelativeLayout flappyButtonLayout;
    RelativeLayout blockStackerButtonLayout;
    RelativeLayout agWebButtonLayout;
    RelativeLayout statsButtonLayout;
    /**
     * There are seven text views because the stats tile has no last-played line.
     * updateLastPlayedTexts rewrites them on every resume.
     */
    TextView letterHuntLastPlayedView;
    TextView snakeLastPlayedView;
    TextView breakoutLastPlayedView;
    TextView tfeLastPlayedView;
    TextView flappyLastPlayedView;
    TextView blockStackerLastPlayedView;
    TextView agWebLastPlayedView;
    /**
     * The dialogs are kept in fields so FragmentUtils.isShowing can check them before showing
     * another copy. onSaveInstanceState stores them under the same tags that onCreate uses to
     * restore them.
     */
    HowToPlayDialogFragment newUserDialog;
    UpgradeInfoDialogFragment upgradeInfoDialog;
    /**
     * Defaults to true and is reloaded from preferences in every onResume, so a change made in
     * settings takes effect when the user returns.
     */
    boolean vibrationEnabled = true;
    /**
     * Set right before an activity is launched and cleared in onResume, so further taps during the
     * transition cannot start a second activity.
     */
    private boolean mainMenuBlocked;

    /**
     * Applies two application-level switches, then picks the preferences file and keys that match
     * the tracked activity class. A class not listed below, or null, produces no prompt.
     */
    private void promptRatingIfPlayed() {
        AmblyopiaApplication app = (AmblyopiaApplication) getApplication();
        if (!app.isRatingEnabled()) {
            return;
        }

        // In subscribers-only mode, the cached subscription state decides whether the prompt can
        // show; nothing is queried here.
        if (app.isRatingSubscribersOnly() && !MSCachedSubscription.getInstance().isSubscribed()) {
            return;
        }

        Class<?> playedActivityClass = app.getTrackedActivityClass();
        long minimumPlayMillis = app.getMinActivityTimePlayedMillis();
        long minimumPlayLastSession = app.getMinLastSessionTimePlayedMillis();

        // The branches differ only in the resource ids passed; the thresholds are the same
        // application values for every activity.
        if (playedActivityClass == CCActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.cc_preference_file_key,
                    R.string.character_chart_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.character_chart_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == SnakeActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.snake_preference_file_key,
                    R.string.snake_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.snake_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == BOActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.breakout_preference_file_key,
                    R.string.breakout_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.breakout_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == TFEActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.tfe_preference_file_key,
                    R.string.tfe_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.tfe_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == FlappyActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.flappy_preference_file_key,
                    R.string.flappy_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.flappy_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == BlockStackerActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.blockstacker_preference_file_key,
                    R.string.blockstacker_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.blockstacker_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        } else if (playedActivityClass == AGWebActivity.class) {
            showRatingPrompt(playedActivityClass,
                    R.string.agweb_preference_file_key,
                    R.string.agweb_stat_time_played_millis,
                    minimumPlayMillis,
                    R.string.agweb_stat_last_session_time_played_millis,
                    minimumPlayLastSession);
        }

    }

    /**
     * Both stored durations default to 0 when absent, so an activity never played fails the checks
     * unless a minimum is 0 or less. For example, with minimums of 600000 and 120000, a total of
     * 900000 and a last session of 300000 pass both checks, and the engagement rules then decide
     * whether the prompt actually appears.
     */
    private void showRatingPrompt(Class<?> activityClass, int preferenceFileKeyId,
                                  int playMillisId, long minimumPlayMillis,
                                  int lastPlayedMillisId, long minimumLastPlayedMillis) {

        SharedPreferences preferences = getSharedPreferences(
                getString(preferenceFileKeyId), Context.MODE_PRIVATE);
        long playTimeMillis = preferences.getLong(getString(playMillisId), 0);
        long lastSessionTimeMillis = preferences.getLong(getString(lastPlayedMillisId), 0);

        // Did the user play long enough?
        if (playTimeMillis < minimumPlayMillis) {
            return;
        }

        // Was the last session long enough?
        if (lastSessionTimeMillis < minimumLastPlayedMillis) {
            return;
        }

        // The same resource id is used whichever activity triggered the prompt, so all of them
        // feed one engagement.
        Engagement engagement = new PromptEngagement(
                getString(R.string.MainActivity_Rating_Id), this, false);
        // A LinkedHashMap keeps the parameters in the order they are inserted.
        LinkedHashMap<String, String> findings = new LinkedHashMap<>();
        findings.put("EngagementId", getString(R.string.MainActivity_Rating_Id));
        findings.put("Subscribed", String.valueOf(MSCachedSubscription.getInstance().isSubscribed()));

        // At most one prompt (count rule 1), with an interval of ceil(365.0 / 3) = 122 days, which is
        // 122 × 86,400,000 = 10,540,800,000 ms.
        engagement.setRules(new DefaultRule(),
                        new CountRule(1L),
                        new IntervalRule(TimeUnit.DAYS.toMillis((long) Math.ceil(365.0 / 3))))
                .setParameters(findings)
                .setCallback(new EngagementBuilder.EngagementCallback() {
                    @Override
                    public void onEngagementResult(String id, boolean isEligible, boolean engaged, int eligibilityScore, String findings) {
                        // The three outcomes (not eligible, eligible but not engaged, eligible and
                        // engaged) map to three distinct analytics events; only the engaged case
                        // logs the score.
                        if (isEligible) {
                            if (engaged) {
                                AnalyticsLogger.logMsEngageShownEngaged(id, eligibilityScore, findings);
                            } else {
                                AnalyticsLogger.logMsEngageShownNotEngaged(id, findings);
                            }
                        } else {
                            AnalyticsLogger.logMsEngageNotShown(id, findings);
                        }
                    }
                }).start();
    }

    /**
     * A missing preference counts as enabled, which matches the field's initial value.
     */
    private void loadVibrationSetting() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        vibrationEnabled = sharedPref.getBoolean(
                getString(R.string.pref_vibration_enable_key), true);
    }

    /**
     * A stored time of 0 means never recorded. A time at or after now (same millisecond or a clock
     * moved back) is treated the same way, and both return a random line from the game or web
     * array instead of a duration. Otherwise only the largest units are shown: weeks and days
     * together, else hours, else minutes, else "Moments". For example, weeks=1 and days=3 gives
     * "Last played: 1 week and 3 days ago".
     */
    private String buildLastPlayedText(long now, long lastPlayedTime, boolean isGame) {
        if (lastPlayedTime == 0 || now <= lastPlayedTime) {
            String[] options = getResources().getStringArray(
                    isGame ? R.array.main_encourage_game : R.array.main_encourage_web);
            return options[random.nextInt(options.length)];
        }

        // The split of the gap into weeks, days, hours and minutes comes from TimeUtils; this
        // method only chooses which parts to print.
        TimeUtils.DurationParts durationParts = TimeUtils.between(now, lastPlayedTime);

        StringBuilder sb = new StringBuilder();
        // Once at least a day has passed, hours and minutes are dropped. Weeks=0 and days=2 yields
        // "2 days", and weeks=2 and days=0 yields "2 weeks".
        if (durationParts.weeks > 0 || durationParts.days > 0) {
            if (durationParts.weeks > 0) {
                sb.append(durationParts.weeks);
                sb.append(" week");
                if (durationParts.weeks > 1) {
                    sb.append("s");
                }
            }
            if (durationParts.days > 0) {
                if (sb.length() > 0) {
                    sb.append(" and ");
                }

                sb.append(durationParts.days);
                sb.append(" day");
                if (durationParts.days > 1) {
                    sb.append("s");
                }
            }

        } else if (durationParts.hours > 0) {
            sb.append(durationParts.hours);
            sb.append(" hour");
            if (durationParts.hours > 1) {
                sb.append("s");
            }
        } else if (durationParts.minutes > 0) {
            sb.append(durationParts.minutes);
            sb.append(" min");
            if (durationParts.minutes > 1) {
                sb.append("s");
            }
        } else {
            // Under one minute, the text becomes "Last played: Moments ago" (or "Last used:
            // Moments ago" for the web entry).
            sb.append("Moments");
        }

        if (sb.length() > 0) {
            // isGame only chooses the verb; the AG web tile is the caller that passes false.
            return String.format(isGame ? "Last played: %s ago" : "Last used: %s ago",
                    sb.toString());
        }

        return "";
    }

    /**
     * The boolean is stored inverted, so callers speak in "enabled" terms while the click handler
     * tests "blocked".
     */
    private void setMainMenuEnabled(boolean enabled) {
        mainMenuBlocked = !enabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The drawer toggle must be told about configuration changes, or its icon can fall out of
        // step with the drawer after a rotation.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar must become the support action bar before getSupportActionBar is used for
        // the home-as-up setting below, so the drawer icon appears on this toolbar.
        setContentView(R.layout.activity_main);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The overridden drawer callbacks only call super; they exist as places to hook drawer
        // open and close events.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* Host activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.nav_drawer_accessibility_open_drawer,  /* "open drawer" description */
                R.string.nav_drawer_accessibility_close_drawer  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);

        // Home-as-up is enabled so the toolbar shows the icon that
        // drawerToggle.onOptionsItemSelected handles in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = findViewById(R.id.nav_view);
        // The drawer is closed before any branch runs, so it is also closed for items this
        // listener does not handle. Those items return false.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // close drawer when item is tapped
                drawerLayout.closeDrawers();

                int itemId = menuItem.getItemId();
                if (itemId == R.id.nav_drawer_subscriptions) {
                    Intent subscriptionsIntent = new Intent(MainActivity.this, SubscriptionsActivity.class);
                    MainActivity.this.startActivity(subscriptionsIntent);

                    return true;
                } else if (itemId == R.id.nav_drawer_settings) {
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(settingsIntent);

                    return true;
                } else if (itemId == R.id.nav_drawer_about) {
                    Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                    MainActivity.this.startActivity(aboutIntent);

                    return true;
                } else if (itemId == R.id.nav_drawer_feedback) {
                    // The feedback findings mirror the keys used for the rating engagement, with a
                    // fixed id that marks the drawer as the source.
                    LinkedHashMap<String, String> feedbackFindings = new LinkedHashMap<>();
                    feedbackFindings.put("EngagementId", "NavDrawer_SendFeedback");
                    feedbackFindings.put("Subscribed", String.valueOf(MSCachedSubscription.getInstance().isSubscribed()));
                    FeedbackHelper.showFeedback(getSupportFragmentManager(), feedbackFindings, false);

                    return true;
                }

                return false;
            }
        });

        // The tag is the only thing onMainMenuItemClicked reads from the view. Renumbering a tag
        // here without changing the switch cases would launch the wrong activity.
        letterHuntButtonLayout = findViewById(R.id.LetterHuntButtonLayout);
        letterHuntButtonLayout.setTag(0);
        snakeButtonLayout = findViewById(R.id.SnakeButtonLayout);
        snakeButtonLayout.setTag(1);
        breakoutButtonLayout = findViewById(R.id.BreakoutButtonLayout);
        breakoutButtonLayout.setTag(2);
        tfeButtonLayout = findViewById(R.id.TFEButtonLayout);
        tfeButtonLayout.setTag(3);
        flappyButtonLayout = findViewById(R.id.FlappyButtonLayout);
        flappyButtonLayout.setTag(4);
        blockStackerButtonLayout = findViewById(R.id.BlockStackerButtonLayout);
        blockStackerButtonLayout.setTag(5);
        agWebButtonLayout = findViewById(R.id.AGWebButtonLayout);
        agWebButtonLayout.setTag(6);
        statsButtonLayout = findViewById(R.id.StatsButtonLayout);
        statsButtonLayout.setTag(7);

        letterHuntLastPlayedView = findViewById(R.id.LetterHuntLastPlayedTextView);
        snakeLastPlayedView = findViewById(R.id.SnakeLastPlayedTextView);
        breakoutLastPlayedView = findViewById(R.id.BreakoutLastPlayedTextView);
        tfeLastPlayedView = findViewById(R.id.TFELastPlayedTextView);
        flappyLastPlayedView = findViewById(R.id.FlappyLastPlayedTextView);
        blockStackerLastPlayedView = findViewById(R.id.BlockStackerLastPlayedTextView);
        agWebLastPlayedView = findViewById(R.id.AGWebLastPlayedTextView);

        // Runs on every create so reminder scheduling follows the stored frequency even when
        // settings were changed elsewhere.
        updateReminders();

        // After recreation the dialogs are re-attached by the fragment manager. Restoring the
        // references lets the isShowing checks see them, so duplicates are not shown.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            newUserDialog = (HowToPlayDialogFragment) fragmentManager.getFragment(savedInstanceState, "NewUserDialogFragment");
            upgradeInfoDialog = (UpgradeInfoDialogFragment) fragmentManager.getFragment(savedInstanceState, "UpgradeInfoDialogFragment");
        }

        // Volume keys on this screen adjust the media stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The billing service observes this activity's lifecycle; entitlement results then arrive
        // through the MSBillingResultListener methods below.
        getLifecycle().addObserver(MSBillingService.getInstance());

        // Start our DRM check if enabled
        if (((AmblyopiaApplication) getApplication()).isDrmCheckEnabled()) {
            // This activity is passed as the listener, so the result comes back through
            // onReceivedEntitlements.
            MSBillingService.getInstance().updateEntitlements(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void onMainMenuItemClicked(View view) {
        // The view must carry an Integer tag, which is set for every tile in onCreate. Casting a
        // missing tag to int would throw.
        int index = (int) view.getTag();

        // Menu items stay disabled until the user gets back to this screen
        if (mainMenuBlocked) {
            return;
        }

        Intent startIntent = null;
        switch (index) {
            case 0:
                startIntent = new Intent(this, CCActivity.class);
                break;
            case 1:
                startIntent = new Intent(this, SnakeActivity.class);
                break;
            case 2:
                startIntent = new Intent(this, BOActivity.class);
                break;
            case 3:
                startIntent = new Intent(this, TFEActivity.class);
                break;
            case 4:
                startIntent = new Intent(this, FlappyActivity.class);
                break;
            case 5:
                startIntent = new Intent(this, BlockStackerActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance at the top of the
                // task instead of stacking a new one.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case 6:
                // WebView versions fall into three ranges: below 0 shows a blocking alert, 0 to 58
                // shows a snackbar offering an update, and 59 or higher proceeds. In the first two
                // cases startIntent stays null, so nothing launches and the menu is not blocked.
                if (WebViewScripts.getWebViewVersion() < 0) {
                    AlertDialogFragment.show(
                            getSupportFragmentManager(), webNeedsNewerTag, 0,
                            R.string.agweb_needs_newer_android,
                            R.string.action_ok, 0,
                            false, false, null);
                } else if (WebViewScripts.getWebViewVersion() < 59) {
                    Snackbar snackbar = Snackbar.make(view, R.string.toast_update_webview,
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.update_button_updateNow, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open the android web view package in the playstore
                            StoreUtils.openStore(MainActivity.this,
                                    getString(R.string.androidsystemwebview_packagename));
                            // Close the app completely
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                MainActivity.this.finishAndRemoveTask();
                            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                MainActivity.this.finishAffinity();
                            } else {
                                MainActivity.this.finish();
                            }
                            System.exit(0);
                        }
                    });
                    snackbar.show();
                } else {
                    // Show a toast message if the remote config for the web view scripts is missing
                    if (StringUtils.isNullOrEmpty(((AmblyopiaApplication) getApplication()).getOverlayRemoveJs())
                            || StringUtils.isNullOrEmpty(((AmblyopiaApplication) getApplication()).getOverlayAddJs())) {
                        Toast.makeText(this, R.string.toast_webview_needs_remoteconfig, Toast.LENGTH_LONG).show();
                    } else {
                        startIntent = new Intent(this, AGWebActivity.class);
                    }
                }

                break;
            case 7:
                startIntent = new Intent(this, DisplayStatsActivity.class);
                break;
        }

        // Vibration, blocking the menu and the launch happen only when a tile resolved to an
        // intent, so a rejected web tile leaves further taps working.
        if (startIntent != null) {
            if (vibrationEnabled) {
                VibrationHelper.vibrate(this, 20);
            }
            setMainMenuEnabled(false);
            startActivity(startIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.action_main_howtoplay) {
            showTutorialDialog(false);
            return true;
        } else if (itemId == R.id.action_main_share) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareApp() {
        // The analytics event is logged only when ShareHelper reports success.
        boolean success = ShareHelper.share(this, getResources().getText(R.string.title_intentchooser_share_app),
                new StringBuilder(getString(R.string.share_app_subject)),
                new StringBuilder(getString(R.string.share_app_messagebody)),
                true);
        if (success) {
            AnalyticsLogger.logShareApp();
        }
    }

    /**
     * Returns early when the tutorial is already showing. Called from the menu with false, it
     * shows two pages; the first-run path passes true and gets a third page.
     */
    private void showTutorialDialog(boolean markAsShown) {
        if (FragmentUtils.isShowing(newUserDialog)) {
            return;
        }

        ArrayList<Class<?>> pageClasses = new ArrayList<>();
        pageClasses.add(NewUserPageOne.class);
        pageClasses.add(NewUserPageTwo.class);

        if (markAsShown) {
            pageClasses.add(NewUserPageThree.class);
        }

        newUserDialog = new HowToPlayDialogFragment();
        newUserDialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
        newUserDialog.setPages(pageClasses);
        newUserDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
        // The tag matches the key that onSaveInstanceState and onCreate use for this dialog.
        newUserDialog.show(getSupportFragmentManager(), "NewUserDialogFragment");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.main_preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes the version code 60 on every pause and commits it synchronously. Once this has
        // run, showStartupDialogs no longer sees a saved version of 0, so the new-user path stops.
        editor.putInt(getString(R.string.main_savedata_version), 60);
        editor.commit();

        // Dismisses the WebView alert on pause, so it is not shown again when the user returns.
        AlertDialogFragment dialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(webNeedsNewerTag);
        if (FragmentUtils.isShowing(dialog)) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true when a startup dialog is already visible or has just been shown, and the caller
     * then skips the rating prompt. A saved version of 0 with an upgrade key of 0 means a first
     * run. A non-zero saved version with an upgrade key below 60 means an upgrade. Every other
     * combination shows nothing.
     */
    private boolean showStartupDialogs() {
        if (FragmentUtils.isShowing(newUserDialog) || FragmentUtils.isShowing(upgradeInfoDialog)) {
            return true;
        }

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.main_preference_file_key), Context.MODE_PRIVATE);
        int savedVersionCode = sharedPref.getInt(
                getString(R.string.main_savedata_version), 0);
        int upgradeInfoVersionCode = sharedPref.getInt(
                getString(R.string.main_savedata_upgrade_info_shown), 0);

        StartupDialogType dialogToShow = StartupDialogType.SD_None;
        // Example: a fresh install has both keys at 0 and gets the tutorial. A saved version of 0
        // with an upgrade key of 60 (tutorial seen, no pause yet) gets nothing. A saved version of
        // 55 with an upgrade key of 55 gets the upgrade dialog.
        if (savedVersionCode == 0) {
            if (upgradeInfoVersionCode == 0) {
                dialogToShow = StartupDialogType.SD_NewUser;
            }
        } else if (upgradeInfoVersionCode < 60) {
            dialogToShow = StartupDialogType.SD_Upgrade;
        }

        // The upgrade key is set to 60 before the dialog is shown, so each dialog appears once
        // even if the activity is recreated while it is open.
        if (upgradeInfoVersionCode != 60) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.main_savedata_upgrade_info_shown),
                    60);
            editor.commit();
        }

        switch (dialogToShow) {
            case SD_NewUser:
                showTutorialDialog(true);
                return true;
            case SD_Upgrade:
                upgradeInfoDialog = new UpgradeInfoDialogFragment();
                upgradeInfoDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                upgradeInfoDialog.show(getSupportFragmentManager(), "UpgradeInfoDialogFragment");
                return true;
        }

        return false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after every onResume. A startup dialog takes precedence, and the rating prompt is
        // only tried when none is showing or has just been shown.
        if (!showStartupDialogs()) {
            promptRatingIfPlayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The settings are reloaded here rather than in onCreate, so returning from settings or a
        // game picks up changes.
        loadVibrationSetting();

        updateLastPlayedTexts();

        // Clears the block set when a tile launched an activity, so the tiles respond again once
        // the user is back.
        setMainMenuEnabled(true);

        AmblyopiaApplication application = (AmblyopiaApplication) getApplication();
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_drawer_feedback);
        // The feedback drawer item follows the application setting on every resume.
        item.setVisible(application.isShowFeedbackButton());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only dialogs currently added to the fragment manager are saved. The keys match the
        // lookups in onCreate.
        if (newUserDialog != null && newUserDialog.isAdded()) {
            fragmentManager.putFragment(savedState, "NewUserDialogFragment", newUserDialog);
        }

        if (upgradeInfoDialog != null && upgradeInfoDialog.isAdded()) {
            fragmentManager.putFragment(savedState, "UpgradeInfoDialogFragment", upgradeInfoDialog);
        }
    }

    private void updateLastPlayedTexts() {
        // One timestamp is taken for all seven texts, so they are measured against the same
        // moment. A missing key reads as 0 and shows an encouragement line.
        long now = System.currentTimeMillis();

        SharedPreferences ccPreferences = getSharedPreferences(
                getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);
        long ccLastPlayedTime = ccPreferences.getLong(
                getString(R.string.character_chart_stat_time_last_played_millis_since_epoch), 0);
        String ccLastPlayedText = buildLastPlayedText(now, ccLastPlayedTime, true);
        letterHuntLastPlayedView.setText(ccLastPlayedText);

        SharedPreferences snakePreferences = getSharedPreferences(
                getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        long snakeLastPlayedTime = snakePreferences.getLong(
                getString(R.string.snake_stat_time_last_played_millis_since_epoch), 0);
        String snakeLastPlayedText = buildLastPlayedText(now, snakeLastPlayedTime, true);
        snakeLastPlayedView.setText(snakeLastPlayedText);

        SharedPreferences boPreferences = getSharedPreferences(
                getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE);
        long boLastPlayedTime = boPreferences.getLong(
                getString(R.string.breakout_stat_time_last_played_millis_since_epoch), 0);
        String boLastPlayedText = buildLastPlayedText(now, boLastPlayedTime, true);
        breakoutLastPlayedView.setText(boLastPlayedText);

        SharedPreferences tfePreferences = getSharedPreferences(
                getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        long tfeLastPlayedTime = tfePreferences.getLong(
                getString(R.string.tfe_stat_time_last_played_millis_since_epoch), 0);
        String tfeLastPlayedText = buildLastPlayedText(now, tfeLastPlayedTime, true);
        tfeLastPlayedView.setText(tfeLastPlayedText);

        SharedPreferences flappyPreferences = getSharedPreferences(
                getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);
        long flappyLastPlayedTime = flappyPreferences.getLong(
                getString(R.string.flappy_stat_time_last_played_millis_since_epoch), 0);
        String flappyLastPlayedText = buildLastPlayedText(now, flappyLastPlayedTime, true);
        flappyLastPlayedView.setText(flappyLastPlayedText);

        SharedPreferences blockStackerPreferences = getSharedPreferences(
                getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);
        long blockStackerLastPlayedTime = blockStackerPreferences.getLong(
                getString(R.string.blockstacker_stat_time_last_played_millis_since_epoch), 0);
        String blockStackerLastPlayedText = buildLastPlayedText(now, blockStackerLastPlayedTime, true);
        blockStackerLastPlayedView.setText(blockStackerLastPlayedText);

        SharedPreferences agWebPreferences = getSharedPreferences(
                getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE);
        long agWebLastPlayedTime = agWebPreferences.getLong(
                getString(R.string.agweb_stat_time_last_played_millis_since_epoch), 0);
        // This is the only entry passed false, so it reads "Last used" and draws from the web
        // encouragement array.
        String agWebLastPlayedText = buildLastPlayedText(now, agWebLastPlayedTime, false);
        agWebLastPlayedView.setText(agWebLastPlayedText);

    }

    // HowToPlayDialogFragment.HowToPlayDialogFragmentListener interface implementation
    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int reason) {
        // The reference is cleared only when the dismissed dialog is the current one, so a late
        // dismissal of an older dialog cannot drop a newer reference. The reason is not used.
        if (dialog == newUserDialog) {
            newUserDialog = null;
        }
    }

    // AlertDialogFragment.OnButtonClickedListener interface implementation
    @Override
    public void onNegativeClicked(DialogInterface dialog, String tag, Bundle savedInstanceState) {
        // The WebView alert's button takes no action here. Any other tag reaches Assertions.fail.
        if (tag.contentEquals(webNeedsNewerTag)) {

        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String tag, Bundle savedInstanceState) {
        // Same handling as the negative button: the WebView alert's tag does nothing, and unknown
        // tags reach Assertions.fail.
        if (tag.contentEquals(webNeedsNewerTag)) {

        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    private void updateReminders() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The frequency is stored as a numeric string, and any value above 0 enables reminders. A
        // non-numeric string would make Integer.parseInt throw.
        String freqStr = preferences.getString(getString(R.string.pref_reminders_freq_key),
                getString(R.string.pref_reminders_frequency_defaultHours));
        boolean enabled = Integer.parseInt(freqStr) > 0;
        ReminderScheduler.setRemindersEnabled(this, enabled);

        ReminderScheduler.scheduleReminder(this, 0, enabled);
    }

    @Override
    public boolean shouldUpdateOnResume() {
        // Part of MSBillingResultListener; this activity always answers true.
        return true;
    }

    @Override
    public void onPurchaseFinished(MSBillingResult result) {

    }

    @Override
    public void onReceivedEntitlements(MSEntitlementsResult result, Set<MSEntitlement> purchasedSkus, String localVerificationError) {
        // The subscribed flag is true only when the query succeeded and a subscription SKU is
        // found, so any failed query sets it to false.
        boolean resultSuccess = result.status == MSEntitlementsResult.Status.OK;
        UserTypeTracker.setSubscribed(resultSuccess && BillingSkus.findFirstSubscription(purchasedSkus) != null);
        AnalyticsLogger.logEntitlementQuery(resultSuccess ? AnalyticsLogger.resultSuccess : AnalyticsLogger.resultFailed,
                result.message);

        // Verification events are logged only when some SKUs were returned. With OK status, a null
        // local error logs remote success and a non-null one logs local success with that text.
        // VERIFICATION_FAILED logs remote failure, and other statuses add nothing beyond the query
        // event above.
        if (purchasedSkus != null && !purchasedSkus.isEmpty()) {
            if (result.status == MSEntitlementsResult.Status.OK) {
                if (localVerificationError == null) {
                    AnalyticsLogger.logRemoteVerificationSuccess();
                } else {
                    AnalyticsLogger.logLocalVerificationSuccess(localVerificationError);
                }
            } else if (result.status == MSEntitlementsResult.Status.VERIFICATION_FAILED) {
                AnalyticsLogger.logRemoteVerificationFailed(result.message);
            }
        }
    }

    @Override
    public void onInAppMessageResult(MSInAppMessageResult error) {
        // The result object's toString text is what gets logged.
        AnalyticsLogger.logShowInAppMessages(error.toString());
    }

    @Override
    public void onReceivedProductInfo(MSProductInfoResult details, Map<String, MSProductInfo> productDetails) {

    }

    /**
     * The possible outcomes of showStartupDialogs; SD_None falls through the switch there and
     * returns false.
     */
    private enum StartupDialogType {
        SD_None,
        SD_NewUser,
        SD_Upgrade,

    }
}
