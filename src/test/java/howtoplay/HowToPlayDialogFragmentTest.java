/*
 * Checks that a HowToPlayDialogFragment keeps its page list and current page through activity
 * recreation without reporting a dismissal. It also checks that closing the dialog afterwards
 * tells the new host which page was showing. The test shows the dialog in DialogHostActivity,
 * moves it to page 1, recreates the activity, then clicks close.
 */
package howtoplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import app.howtoplay.BarSizeFragment;
import app.howtoplay.TransitionSizeFragment;
import testhost.DialogHostActivity;

@RunWith(RobolectricTestRunner.class)
public class HowToPlayDialogFragmentTest {

    @Test
    public void recreationKeepsPageSilentlyAndDismissReportsIt() {
        ActivityController<DialogHostActivity> controller =
                Robolectric.buildActivity(DialogHostActivity.class).setup();
        HowToPlayDialogFragment dialog = new HowToPlayDialogFragment();
        dialog.setSizeFractions(0.8f, 0.7f, 0.5f, 0.9f);
        dialog.setPages(Arrays.asList(BarSizeFragment.class, TransitionSizeFragment.class));
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoticeDialogFragment);
        dialog.setInitialPage(0);
        dialog.show(controller.get().getSupportFragmentManager(), "HowToPlay");
        // Idling the main looper runs the pending fragment transaction, so the dialog's view
        // exists before the pager is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) dialog.requireView().findViewById(R.id.howtoplay_pager)).setCurrentItem(1);

        DialogHostActivity before = controller.get();
        // recreate saves state, destroys the activity and rebuilds it, so controller.get() then
        // returns a new DialogHostActivity with its own empty lists.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation must not count as a dismissal, so the old host has heard nothing.
        assertTrue(before.dismissedPages.isEmpty());
        HowToPlayDialogFragment restored = (HowToPlayDialogFragment)
                controller.get().getSupportFragmentManager().findFragmentByTag("HowToPlay");
        ViewPager pager = restored.requireView().findViewById(R.id.howtoplay_pager);
        // Two pages were set, so the restored adapter must still have two.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        restored.requireView().findViewById(R.id.howtoplay_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 was current when the dialog closed, so exactly one report of 1 reaches the new
        // host.
        assertEquals(Collections.singletonList(1), controller.get().dismissedPages);
    }
}
