/*
 * Covers two paths outside the home screen. The first is the splash screen holding the user at a
 * force-update dialog when the application flags an update as required. The second is the reminder
 * frequency setting, which schedules or cancels an alarm whose broadcast posts a reminder only
 * when no game was played today. The alarm test drives SettingsFragment's preference, reads back
 * the PendingIntent the alarm carries, and delivers its intent to AlarmReceiver directly.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.alarms.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import settings.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SplashAndRemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void forcedUpdateKeepsTheUserAtTheSplashDialog() throws Exception {
        // The flag is private to AmblyopiaApplication, so reflection sets it on the running
        // application before the splash is created.
        java.lang.reflect.Field updateRequired = AmblyopiaApplication.class.getDeclaredField("updateRequired");
        updateRequired.setAccessible(true);
        updateRequired.set(app, true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // 1.5 s of looper time lets any delayed routing from the splash fire; none of it may start
        // an activity while the update is required.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_FORCE_UPDATE").isAdded());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void reminderFrequencySchedulesOrCancelsTheAlarmWhichPostsTheReminder() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.SettingsFragmentLocation);
        ListPreference frequency = fragment.findPreference(app.getString(R.string.pref_reminders_freq_key));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // "0" turns reminders off: no alarm is left scheduled and the summary reads "Off".
        frequency.setValue("0");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Off", frequency.getSummary().toString());
        // A nonzero choice schedules a repeating alarm; for "48" the test expects a one-day repeat
        // interval.
        frequency.setValue("48");
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());

        // Nothing played: the alarm's broadcast posts the reminder
        Intent alarm = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        new AlarmReceiver().onReceive(app, alarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no last-played time stored for any game, one notification is posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Played today: no reminder
        notifications.cancelAll();
        // A snake play stamped now counts as played today, so the broadcast posts nothing.
        app.getSharedPreferences(app.getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.snake_stat_time_last_played_millis_since_epoch), System.currentTimeMillis())
                .commit();
        new AlarmReceiver().onReceive(app, alarm);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Skipping a reminder leaves the frequency setting in place.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_reminders_freq_key), "").isEmpty());
    }
}
