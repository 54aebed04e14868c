package settings;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyronia.amblyopia.R;

/** The preference screen of res/xml/preferences.xml. */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        updateReminderSummary();
    }

    /** Shows the chosen reminder frequency as the summary of its list. */
    public void updateReminderSummary() {
        ListPreference reminders = findPreference(getString(R.string.pref_reminders_freq_key));
        reminders.setSummary(reminders.getEntry());
    }
}
