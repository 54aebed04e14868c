/*
 * Reads remote configuration by key after init reports through InitListener whether it succeeded;
 * fetchAndActivate takes a cache lifetime in seconds and reports one FetchResult to its listener.
 */
package remoteconfig;

/** Remote configuration values; a missing key reads as 0, false or "". */
public interface RemoteConfig {
    interface InitListener {
        void onInitialized(boolean success);
    }

    interface FetchListener {
        enum FetchResult { Activated, PreviouslyActivated, FetchFailed, ActivateFailed }

        void onComplete(FetchResult result);
    }

    void init(InitListener listener);

    long getLong(String key);

    boolean getBoolean(String key);

    String getString(String key);

    void fetchAndActivate(long cacheExpirationSeconds, FetchListener listener);
}
