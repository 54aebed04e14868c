package startup;

import android.app.Application;

import com.cyronia.amblyopia.AmblyopiaApplication;

/** Work started once the application is set up. */
public final class StartupTasks {
    private StartupTasks() {}

    public static void run(Application application) {
        ((AmblyopiaApplication) application).fetchRemoteConfig();
    }
}
