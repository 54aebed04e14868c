package com.cyronia.amblyopia.alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.SplashScreenActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * BroadcastReceiver that catches the "fire notification" reminder
 * intent and shows a reminder notification if the user has not
 * played any game recently enough.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Shows the reminder only when no game has been played on any calendar day inside the current
     * reminder window. Every game's last-played time is read from that game's own preferences
     * file.
     */
    @Override
    public void onReceive(Context context, Intent incomingIntent)
    {
        // just in case we are issued this intent somehow (and not our notification reminder intent), don't do anything weird
        if(!incomingIntent.getAction().equals(context.getString(R.string.notification_reminder_intent_action)))
        {
            return;
        }

        // Preferences are read through the application context. The frequency is stored as a
        // string, so a stored value that is not an integer makes parseInt throw.
        Context appContext = context.getApplicationContext();

        // this is within the context of checking for the broadcasting of the intent to fire out the notification
        int notificationFreqHours = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(appContext).getString(appContext.getString(R.string.pref_reminders_freq_key), appContext.getString(R.string.pref_reminders_frequency_defaultHours))); // use default preference value if not set yet

        // get the most recently attempted session across all games to determine if we should send a notification to the user or not
        long lastPlayTimeCharChart = appContext.getSharedPreferences(appContext.getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.character_chart_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeSnake = appContext.getSharedPreferences(appContext.getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.snake_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeBreakout = appContext.getSharedPreferences(appContext.getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.breakout_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeTfe = appContext.getSharedPreferences(appContext.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.tfe_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeFlappy = appContext.getSharedPreferences(appContext.getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.flappy_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeStacker = appContext.getSharedPreferences(appContext.getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.blockstacker_stat_time_last_played_millis_since_epoch), 0);
        long lastPlayTimeAgWeb = appContext.getSharedPreferences(appContext.getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE).getLong(appContext.getString(R.string.agweb_stat_time_last_played_millis_since_epoch), 0);
        // A game never played reads as 0 and never wins the max over a played game. If nothing was
        // ever played, the result is 0, which is the epoch.
        long lastPlayTimeMillisecondsSinceEpoch = Collections.max(Arrays.asList(lastPlayTimeCharChart, lastPlayTimeSnake, lastPlayTimeBreakout, lastPlayTimeTfe, lastPlayTimeFlappy, lastPlayTimeStacker, lastPlayTimeAgWeb));

        // calculate the end of the day on which this user last played anything
        Calendar lastPlayEndOfDayCal = Calendar.getInstance();
        // This ends up holding the last millisecond (23:59:59.999) of the local day of the last
        // play, in the device's default time zone.
        lastPlayEndOfDayCal.setTimeInMillis(lastPlayTimeMillisecondsSinceEpoch);
        lastPlayEndOfDayCal.set(Calendar.HOUR_OF_DAY, 23);
        lastPlayEndOfDayCal.set(Calendar.MINUTE, 59);
        lastPlayEndOfDayCal.set(Calendar.SECOND, 59);
        lastPlayEndOfDayCal.set(Calendar.MILLISECOND, 999);

        // calculate the start of the day that lies (reminder frequency - 24) hours ago
        long millisecondsInOneHour = 1000 * 60 * 60;
        Calendar beginningOfLastReminderFreqCal = Calendar.getInstance();
        // The subtraction is done in long because millisecondsInOneHour is long. Example: a
        // frequency of 24 gives an offset of 0, so the window starts at midnight today. A
        // frequency of 48 steps back 24 hours, so it starts at midnight yesterday. Values below 24
        // move the reference forward instead.
        beginningOfLastReminderFreqCal.setTimeInMillis(beginningOfLastReminderFreqCal.getTimeInMillis() - ((notificationFreqHours - 24) * millisecondsInOneHour));
        beginningOfLastReminderFreqCal.set(Calendar.HOUR_OF_DAY, 0);
        beginningOfLastReminderFreqCal.set(Calendar.MINUTE, 0);
        beginningOfLastReminderFreqCal.set(Calendar.SECOND, 0);
        beginningOfLastReminderFreqCal.set(Calendar.MILLISECOND, 0);

        // we issue a notification only if no game was played since the start of the current reminder time-frame
        boolean issueNotification = lastPlayEndOfDayCal.getTimeInMillis() < beginningOfLastReminderFreqCal.getTimeInMillis();

        // Example with a frequency of 48: the window starts at midnight yesterday. A last play on
        // the day before yesterday ends before that, so a reminder is sent. Any play yesterday or
        // today suppresses it.
        if (issueNotification)
        {
            issueNotification(context);
        }
    }


    /**
     * Builds and shows the reminder notification.
     */
    private void issueNotification(Context context)
    {
        // create the notification channel for android API >= 26 (Oreo)
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset the importance the user chose, so calling this on every reminder is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //Oreo
        {
            String channelName = context.getString(R.string.notification_channel_name);
            String channelDesc = context.getString(R.string.notification_channel_desc);
            // This channel id must stay identical to the one passed to the builder below.
            NotificationChannel notificationChannel = new NotificationChannel("Reminder_Channel_Id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDesc);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Reminder_Channel_Id");
        notificationBuilder.setContentTitle(context.getString(R.string.notification_reminder_title));
        notificationBuilder.setContentText(context.getString(R.string.notification_reminder_text));
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // The URI names a resource of this package by its numeric id. From API 26 the channel's
        // sound settings apply, not the builder's.
        notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound));

        // Launch the app
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // MAIN plus LAUNCHER mirrors the launcher's own intent. NEW_TASK is needed because the
        // activity is started from outside any activity task.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required from API 31. UPDATE_CURRENT makes a reminder reuse the
        // existing pending intent for request code 0 and refresh its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        // The fixed id 1 makes each new reminder replace the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
