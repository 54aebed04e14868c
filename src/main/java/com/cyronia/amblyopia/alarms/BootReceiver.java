package com.cyronia.amblyopia.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.R;

import reminders.ReminderScheduler;

/**
 * BroadcastReceiver that catches the reboot event and the
 * app update event, so we can properly set the reminder
 * alarm again in response.
 */
public class BootReceiver extends BroadcastReceiver
{
    /**
     * Alarms are cleared on reboot and on app update, so both events must reschedule the reminder.
     */
    @Override
    public void onReceive(Context context, Intent incomingIntent)
    {
        // After a reboot the alarm is always scheduled as enabled, without consulting the saved
        // frequency.
        if (incomingIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // the phone rebooted! set the alarm to broadcast the intent to receive the notification
            ReminderScheduler.scheduleReminder(context.getApplicationContext(), 0, true);
        }
        else if (incomingIntent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
            // the app was updated! set the alarm to broadcast the intent to receive the notification, with the frequency from saved settings
            Context appContext = context.getApplicationContext();
            // A frequency of 0 or less means reminders are off. The default resource value applies
            // when the user never set one, and a non-integer stored value makes parseInt throw.
            boolean notificationEnabled = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(appContext).getString(appContext.getString(R.string.pref_reminders_freq_key), appContext.getString(R.string.pref_reminders_frequency_defaultHours))) > 0; // use default preference value if not set yet
            // The same flag drives both the receiver state and the alarm, so they cannot disagree
            // after an update.
            ReminderScheduler.setRemindersEnabled(context.getApplicationContext(), notificationEnabled);
            ReminderScheduler.scheduleReminder(context.getApplicationContext(), 0, notificationEnabled);
        }
    }
}
