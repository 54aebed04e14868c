/*
 * Lifecycle callback that keeps only the class of the activity that paused most recently; every
 * other callback is empty. The field is volatile, so getActivityClass sees the latest value from
 * any thread. It returns null until an activity pauses after the tracker is registered on the
 * Application.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Remembers the class of the activity the user last left (recorded when it pauses). */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private volatile Class activityClass;

    public Class getActivityClass() {
        return activityClass;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityClass = activity.getClass();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
