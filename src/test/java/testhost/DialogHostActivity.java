/*
 * Host activity for dialog tests: it implements both dialog listener interfaces and appends each
 * callback to a public list, which tests read after idling the looper.
 */
package testhost;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyronia.amblyopia.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertDialogFragment;
import howtoplay.HowToPlayDialogFragment;

/** A host activity recording what the shared dialogs tell it. */
public class DialogHostActivity extends AppCompatActivity
        implements AlertDialogFragment.OnButtonClickedListener,
        HowToPlayDialogFragment.HowToPlayDialogFragmentListener {

    /**
     * Each entry is the button word, the tag and userData's "key" string, joined by spaces.
     */
    public final List<String> clicks = new ArrayList<>();
    /**
     * These are instance fields, so a recreated activity starts with empty lists; the recreation
     * test relies on this.
     */
    public final List<Integer> dismissedPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it already applies when the activity's views
        // and dialogs are created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String tag, Bundle userData) {
        clicks.add("positive " + tag + " " + userData.getString("key"));
    }

    @Override
    public void onNegativeClicked(DialogInterface dialog, String tag, Bundle userData) {
        clicks.add("negative " + tag + " " + userData.getString("key"));
    }

    @Override
    public void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int pageShownAtDismiss) {
        dismissedPages.add(pageShownAtDismiss);
    }
}
