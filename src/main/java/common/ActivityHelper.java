package common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity a game engine reports to, and a switch the engine checks before calling
 * back into it. {@link #setup(Activity)} switches it on; a preview that must not report (the
 * breakout config screen's demo) switches it off afterwards.
 */
public final class ActivityHelper {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static boolean enabled;

    private ActivityHelper() {}

    public static void setup(Activity host) {
        activity = new WeakReference<>(host);
        enabled = true;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The held activity, or null while switched off. */
    public static Activity getActivity() {
        return enabled ? activity.get() : null;
    }
}
