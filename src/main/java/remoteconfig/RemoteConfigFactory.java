package remoteconfig;

import com.cyronia.amblyopia.AmblyopiaApplication;
import com.cyronia.amblyopia.R;

public final class RemoteConfigFactory {
    private RemoteConfigFactory() {}

    /** The app's remote config, serving the shipped defaults (res/xml/remote_config_defaults.xml). */
    public static RemoteConfig getRemoteConfig() {
        return new DefaultsRemoteConfig(AmblyopiaApplication.getInstance(), R.xml.remote_config_defaults);
    }
}
