/*
 * Robolectric tests of AlertDialogFragment shown from a host activity. One test checks that button
 * clicks reach the host with the dialog's tag and the string stored under "key" in its user data.
 * The other checks that showing again under a tag that is still showing returns the existing
 * dialog. Every show and click idles the main looper, so posted fragment transactions and
 * callbacks run before the assertions.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.cyronia.amblyopia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import testhost.DialogHostActivity;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {
    private DialogHostActivity host;
    private FragmentManager fm;

    @Before
    public void setUp() {
        // setup drives the activity to resumed, so its fragment manager can commit the dialog
        // transactions.
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        fm = host.getSupportFragmentManager();
    }

    private AlertDialogFragment show(String tag, String data) {
        Bundle userData = new Bundle();
        userData.putString("key", data);
        AlertDialogFragment dialog = AlertDialogFragment.show(fm, tag, R.string.upsell_dialog_title, 0,
                R.string.upsell_dialog_subscribe_now, R.string.upsell_dialog_dismiss, true, false, userData);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(AlertDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsReachHostWithTagAndUserData() {
        click(show("first", "one"), DialogInterface.BUTTON_POSITIVE);
        click(show("second", "two"), DialogInterface.BUTTON_NEGATIVE);

        // Each expected entry is the button, the tag and the data string, in click order.
        assertEquals(Arrays.asList("positive first one", "negative second two"), host.clicks);
    }

    @Test
    public void showingAgainUnderShowingTagAddsNoSecondDialog() {
        AlertDialogFragment first = show("tag", "one");
        AlertDialogFragment second = show("tag", "two");

        assertSame(first, second);
        // One fragment and one shown dialog show that the second call added nothing.
        assertEquals(1, fm.getFragments().size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
