package reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.alarms.AlarmReceiver;
import com.cyronia.amblyopia.alarms.BootReceiver;

/** Turns the reminder receivers on or off and sets or cancels the daily reminder alarm. */
public class ReminderScheduler {

    /** Enables or disables AlarmReceiver and BootReceiver, so no reminder work runs while off. */
    public static void setRemindersEnabled(Context context, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(new ComponentName(context, AlarmReceiver.class),
                state, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Sets a daily repeating alarm whose broadcast reaches AlarmReceiver with the reminder action,
     * or cancels it when enabled is false.
     */
    public static void scheduleReminder(Context context, int requestCode, boolean enabled) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(context.getString(R.string.notification_reminder_intent_action));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (enabled) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }
}
