package com.cyronia.mslibraries.mscachedsubscription;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Process-wide record of the last subscription check. The state counts as subscribed only within
 * daysBetweenChecks days of the last check that found a subscription; never checked means not
 * subscribed. Observing screens reload the stored state when they are created or resumed.
 */
public class MSCachedSubscription implements DefaultLifecycleObserver {
    private static final String PREFS = "mscachedsubscription";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_LAST_CHECK = "last_check_millis";
    private static final long DAY_MILLIS = 86_400_000L;

    private static volatile MSCachedSubscription instance;

    private final SharedPreferences prefs;
    private boolean subscribed;
    private long lastCheckMillis;
    private int daysBetweenChecks = 1;

    private MSCachedSubscription(Application application) {
        prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        reload();
    }

    public static void initialize(Application application) {
        instance = new MSCachedSubscription(application);
    }

    public static MSCachedSubscription getInstance() {
        return instance;
    }

    public synchronized boolean isSubscribed() {
        return subscribed && System.currentTimeMillis() - lastCheckMillis < daysBetweenChecks * DAY_MILLIS;
    }

    public synchronized void setDaysBetweenChecks(int days) {
        daysBetweenChecks = days;
    }

    /** Records the result of a subscription check made now. */
    public synchronized void setSubscribed(boolean isSubscribed) {
        subscribed = isSubscribed;
        lastCheckMillis = System.currentTimeMillis();
        prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).putLong(KEY_LAST_CHECK, lastCheckMillis).apply();
    }

    private synchronized void reload() {
        subscribed = prefs.getBoolean(KEY_SUBSCRIBED, false);
        lastCheckMillis = prefs.getLong(KEY_LAST_CHECK, 0L);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        reload();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        reload();
    }
}
