/*
 * Hosts the settings fragment under a toolbar with an up arrow, and listens to the default shared
 * preferences only between onResume and onPause, so changes made while the screen is hidden are
 * not handled here. Changes to the analytics, sound and vibration keys go to the logging helpers.
 * A change to the reminder-frequency key refreshes the fragment's summary, updates reminder
 * scheduling and is logged to analytics.
 */
package com.cyronia.amblyopia;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

import logging.AnalyticsLogger;
import logging.CrashlyticsLogger;
import reminders.ReminderScheduler;
import settings.SettingsFragment;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept from onCreate so the reminder branch can refresh its summary; a recreated activity
     * replaces the container's fragment with a fresh one.
     */
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settingsFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.SettingsFragmentLocation, settingsFragment)
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(getResources().getString(R.string.pref_analytics_enable_key))) {
            boolean isEnabled = prefs.getBoolean(key, true);
            // Enabling turns analytics on before collection and also enables crash collection;
            // disabling stops collection first and leaves crash collection as it is.
            if (isEnabled) {
                AnalyticsLogger.setAnalyticsEnabled(isEnabled);
                AnalyticsLogger.setCollectionEnabled(isEnabled);
                CrashlyticsLogger.enableCollection();
            } else {
                AnalyticsLogger.setCollectionEnabled(isEnabled);
                AnalyticsLogger.setAnalyticsEnabled(isEnabled);
            }
        } else if (key.equals(getResources().getString(R.string.pref_sound_enable_key))) {
            AnalyticsLogger.setSoundEnabled(prefs.getBoolean(key, true));
        } else if (key.equals(getResources().getString(R.string.pref_vibration_enable_key))) {
            AnalyticsLogger.setVibrationEnabled(prefs.getBoolean(key, true));
        } else if (key.equals(getResources().getString(R.string.pref_reminders_freq_key))) {
            settingsFragment.updateReminderSummary();

            // The value is a count of hours stored as text: "0" passes false to both reminder
            // calls, while "24" passes true, since only values above zero count as on.
            String frequencyHours = prefs.getString(key, getString(R.string.pref_reminders_frequency_defaultHours));

            ReminderScheduler.setRemindersEnabled(this, (Integer.parseInt(frequencyHours) > 0));
            ReminderScheduler.scheduleReminder(this, 0, (Integer.parseInt(frequencyHours) > 0));

            // The logged text is the array entry at the found index, which equals frequencyHours
            // whenever that value is in the frequency values array.
            int index = Arrays.asList(getResources().getStringArray(R.array.reminders_frequencyValuesHours)).indexOf(frequencyHours);
            AnalyticsLogger.logSetReminderFrequency(getResources().getStringArray(R.array.reminders_frequencyValuesHours)[index]);
        }
    }
}
