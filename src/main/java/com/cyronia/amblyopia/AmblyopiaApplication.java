/*
 * Holds process-wide settings for the app, starting from field defaults and replacing them with
 * values read from a remote config service. onCreate publishes the singleton, registers the
 * activity tracker and initializes the cached subscription. It then starts remote config, applies
 * its values once init reports success, and sets up analytics, startup tasks and app setup.
 * fetchRemoteConfig later refreshes the config and applies it again. All remotely set fields share
 * one lock: applyRemoteConfig writes them inside it and each getter reads inside it.
 */
package com.cyronia.amblyopia;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import util.Assertions;

import tracking.ActivityTracker;

import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigFactory;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import logging.AnalyticsLogger;
import logging.CrashlyticsLogger;

import setup.AppSetup;

import startup.StartupTasks;

import org.json.JSONObject;

public class AmblyopiaApplication extends Application
{
    /**
     * Registered as the lifecycle callback in onCreate; getTrackedActivityClass returns its
     * getActivityClass result.
     */
    private final ActivityTracker activityTracker = new ActivityTracker();
    private RemoteConfig remoteConfig;

    /**
     * Guards every field that applyRemoteConfig sets, so a getter waits while a batch of values is
     * being replaced.
     */
    private final Object lock = new Object();
    /**
     * The defaults from here down stay in effect until a remote config load succeeds.
     */
    private boolean updateRequired = false;
    private boolean newerVersion = false;
    private boolean drmCheckEnabled = true;
    private int daysBetweenSubscriptionCheck = 1;
    private ArrayList<PreferenceItem> wordLists = new ArrayList<>();

    private String initialHomePage = new String();
    private String overlayRemoveJs = new String();
    private String overlayAddJs = new String();

    private boolean showFeedbackButton = false;
    private boolean ratingEnabled = false;
    private boolean ratingSubscribersOnly = true;
    /**
     * The rating thresholds start at 2 hours (7,200,000 ms) and 60 seconds (60,000 ms) until
     * remote values replace them.
     */
    private long minActivityTimePlayedMillis = TimeUnit.HOURS.toMillis(2);
    private long minLastSessionTimePlayedMillis = TimeUnit.SECONDS.toMillis(60);

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static AmblyopiaApplication instance;

    /**
     * Reads each setting by a key name stored in string resources and overwrites the matching
     * field. Runs after a successful init and after each fetch that activated values or had
     * already activated them.
     */
    private void applyRemoteConfig()
    {

        synchronized (lock)
        {
            String currentVersionKey = getString(R.string.remoteconfig_LatestVersionCode);
            long currentVersionCode = remoteConfig.getLong(currentVersionKey);

            // 60 is the version code of this build
            this.newerVersion = (60L < currentVersionCode);

            String drmCheckKey = getString(R.string.remoteconfig_DoDrmCheck);
            this.drmCheckEnabled = remoteConfig.getBoolean(drmCheckKey);

            String updateRequiredKey = getString(R.string.remoteconfig_VersionCodeRequiresUpdate);
            long requiredMinVersionCode = remoteConfig.getLong(updateRequiredKey);
            // Uses <= where newerVersion uses <: a remote value of 60 sets updateRequired, while a
            // latest version of 60 leaves newerVersion false; 61 sets both.
            this.updateRequired = (60L <= requiredMinVersionCode);

            String daysBetweenSubCheckKey = getString(R.string.remoteconfig_DaysAllowedBetweenSubscriptionCheck);
            // The long is cast to int and then raised to at least 1, so a remote value of 0 or
            // below gives a one-day interval.
            this.daysBetweenSubscriptionCheck = Math.max(1, (int) remoteConfig.getLong(daysBetweenSubCheckKey));

            String wordListIdsKey = getString(R.string.remoteconfig_WordListIds);
            // Ids are split on commas with no trimming, so "a, b" yields " b" as the second id,
            // and its keys are looked up with the leading space.
            String[] listIds = remoteConfig.getString(wordListIdsKey).split(",");

            // A new list replaces the old one before parsing, so a failure partway leaves only the
            // entries added before it rather than the previous lists.
            this.wordLists = new ArrayList<>();
            String wordListsKey = getString(R.string.remoteconfig_WordLists);
            String wordListsJson = remoteConfig.getString(wordListsKey);

            try
            {
                JSONObject wordListsObj = new JSONObject(wordListsJson);
                for (String id : listIds)
                {
                    // Each id needs four keys: id.name, id.words, id.canrandomize and
                    // id.standalone. Words are upper-cased and split on commas, so "cat,dog"
                    // becomes CAT and DOG. A missing or mistyped key throws and ends the loop.
                    PreferenceItem wordList = new PreferenceItem(id,
                                                                 wordListsObj.getString(id + ".name"),
                                                                 wordListsObj.getString(id + ".words").toUpperCase().split(","),
                                                                 wordListsObj.getBoolean(id + ".canrandomize"),
                                                                 wordListsObj.getBoolean(id + ".standalone"));

                    this.wordLists.add(wordList);
                }

            }
            catch (Exception e)
            {
                // A parse error only logs the raw JSON; the settings after this block are still
                // applied.
                Log.d("Minian", "Could not parse word lists to JSON: " + wordListsJson);
            }

            String initialHomePageKey = getString(R.string.remoteconfig_AGWeb_InitialHomePage);
            this.initialHomePage = remoteConfig.getString(initialHomePageKey);

            String overlayRemoveJsKey = getString(R.string.remoteconfig_AGWeb_OverlayRemoveJS);
            this.overlayRemoveJs = remoteConfig.getString(overlayRemoveJsKey);

            String overlayAddJsKey = getString(R.string.remoteconfig_AGWeb_OverlayAddJS);
            this.overlayAddJs = remoteConfig.getString(overlayAddJsKey);

            String showFeedbackButtonKey = getString(R.string.remoteconfig_MSEngage_ShowFeedbackButton);
            this.showFeedbackButton = remoteConfig.getBoolean(showFeedbackButtonKey);

            String ratingEnabledKey = getString(R.string.remoteconfig_MSEngage_MainActivity_Rating_Enable);
            this.ratingEnabled = remoteConfig.getBoolean(ratingEnabledKey);

            String ratingSubscribersOnlyKey = getString(R.string.remoteconfig_MSEngage_MainActivity_Rating_SubscribersOnly);
            this.ratingSubscribersOnly = remoteConfig.getBoolean(ratingSubscribersOnlyKey);

            String minActivityTimePlayedKey = getString(R.string.remoteconfig_MSEngage_MainActivity_Rating_MinActivityTimePlayedMillis);
            this.minActivityTimePlayedMillis = remoteConfig.getLong(minActivityTimePlayedKey);

            String minLastSessionTimePlayedKey = getString(R.string.remoteconfig_MSEngage_MainActivity_Rating_MinLastSessionTimePlayedMillis);
            this.minLastSessionTimePlayedMillis = remoteConfig.getLong(minLastSessionTimePlayedKey);

        }

        // Runs after the lock is released and passes the clamped interval to the cached
        // subscription, so its check period follows each apply.
        MSCachedSubscription.getInstance().setDaysBetweenChecks(getDaysBetweenSubscriptionCheck());
    }

    public static AmblyopiaApplication getInstance() {
        return AmblyopiaApplication.instance;
    }

    public int getDaysBetweenSubscriptionCheck()
    {
        synchronized (lock)
        {
            return this.daysBetweenSubscriptionCheck;
        }
    }

    boolean isDrmCheckEnabled()
    {
        synchronized (lock)
        {
            return (this.drmCheckEnabled);
        }
    }

    boolean isUpdateRequired()
    {
        synchronized (lock)
        {
            return this.updateRequired;
        }
    }

    public String getInitialHomePage()
    {
        synchronized (lock)
        {
            return initialHomePage;
        }
    }

    public String getOverlayAddJs()
    {
        synchronized (lock)
        {
            return overlayAddJs;
        }
    }

    public String getOverlayRemoveJs()
    {
        synchronized (lock)
        {
            return overlayRemoveJs;
        }
    }

    public Class getTrackedActivityClass()
    {
        return activityTracker.getActivityClass();
    }

    public boolean isRatingEnabled()
    {
        synchronized (lock)
        {
            return ratingEnabled;
        }
    }

    public long getMinActivityTimePlayedMillis()
    {
        synchronized (lock)
        {
            return minActivityTimePlayedMillis;
        }
    }

    public long getMinLastSessionTimePlayedMillis()
    {
        synchronized (lock)
        {
            return minLastSessionTimePlayedMillis;
        }
    }

    public boolean isRatingSubscribersOnly()
    {
        synchronized (lock)
        {
            return ratingSubscribersOnly;
        }
    }

    boolean isShowFeedbackButton()
    {
        synchronized (lock)
        {
            return showFeedbackButton;
        }
    }

    /**
     * Returns the list object itself. applyRemoteConfig assigns a fresh list rather than changing
     * this one, so a caller keeps the lists that were current when it asked.
     */
    public ArrayList<PreferenceItem> getWordLists() {
        synchronized (this.lock)
        {
            return wordLists;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first so that code reached from the later steps can call getInstance.
        AmblyopiaApplication.instance = this;

        registerActivityLifecycleCallbacks(this.activityTracker);

        MSCachedSubscription.initialize(this);

        this.remoteConfig = RemoteConfigFactory.getRemoteConfig();
        // applyRemoteConfig runs only when init reports success; on failure every setting keeps
        // its field default.
        this.remoteConfig.init(new RemoteConfig.InitListener()
        {
            @Override
            public void onInitialized(boolean success)
            {
                if (success)
                {
                    applyRemoteConfig();
                }
            }
        });

        // Writes the XML defaults for any preference not yet stored. Passing true makes it read
        // the defaults again even if this was done before, without overwriting values already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics is on unless the stored preference says otherwise. Crashlytics is enabled only
        // in that case, and nothing here calls it when analytics is off.
        boolean analyticsEnabled = sp.getBoolean(getResources().getString(R.string.pref_analytics_enable_key), true);
        AnalyticsLogger.setCollectionEnabled(analyticsEnabled);

        if (analyticsEnabled)
        {
            CrashlyticsLogger.enableCollection();
        }

        StartupTasks.run(this);

        AppSetup.configure(this, true);
    }

    public void fetchRemoteConfig()
    {
        // 12 hours, or 43,200 seconds, passed as the cache expiration for the fetch.
        long cacheExpirationSeconds = TimeUnit.HOURS.toSeconds(12);
        this.remoteConfig.fetchAndActivate(cacheExpirationSeconds, new RemoteConfig.FetchListener()
        {
            @Override
            public void onComplete(RemoteConfig.FetchListener.FetchResult result)
            {
                // Both activated outcomes apply the settings again; both failures leave the
                // current values, and any other result hits an assertion.
                switch (result)
                {
                    case PreviouslyActivated:
                    case Activated:
                        AmblyopiaApplication.this.applyRemoteConfig();
                        break;

                    case FetchFailed:
                    case ActivateFailed:
                        break;

                    default:
                        Assertions.fail("Unknown RemoteConfig FetchAndActivate result " + result.name());
                        break;
                }
            }
        });

    }

    boolean isNewerVersion()
    {
        synchronized (this.lock)
        {
            return newerVersion;
        }

    }
}
