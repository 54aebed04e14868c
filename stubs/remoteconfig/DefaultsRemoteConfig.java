// Stand-in for Firebase Remote Config (firebase-config, not on Maven Central, and its server can't be
// had): serves the defaults file shipped with the app (Firebase's <defaultsMap> format), reports init
// as successful and every fetch as FetchFailed (no server).
package remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class DefaultsRemoteConfig implements RemoteConfig {
    private final Map<String, String> values = new HashMap<>();

    public DefaultsRemoteConfig(Context context, int defaultsXmlId) {
        try (XmlResourceParser parser = context.getResources().getXml(defaultsXmlId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                    }
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e("RemoteConfig", "Could not read the remote config defaults", e);
        }
    }

    @Override
    public void init(InitListener listener) {
        listener.onInitialized(true);
    }

    @Override
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    @Override
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    @Override
    public void fetchAndActivate(long cacheExpirationSeconds, FetchListener listener) {
        // No fetch is made: every call reports FetchFailed at once, whereas Firebase Remote Config
        // fetches values from its server.
        listener.onComplete(FetchListener.FetchResult.FetchFailed);
    }
}
