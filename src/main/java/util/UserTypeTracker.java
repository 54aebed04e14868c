package util;

import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import logging.AnalyticsLogger;

/** Records the outcome of a subscription check and tags analytics with the user type. */
public final class UserTypeTracker {
    private UserTypeTracker() {}

    public static void setSubscribed(boolean subscribed) {
        MSCachedSubscription.getInstance().setSubscribed(subscribed);
        AnalyticsLogger.setUserProperty(AnalyticsLogger.userTypeKey,
                subscribed ? AnalyticsLogger.userTypeSubscribed : AnalyticsLogger.userTypeFree);
    }
}
