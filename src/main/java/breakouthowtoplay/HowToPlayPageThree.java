/*
 * Shows the third breakout how-to-play page by passing its layout to Fragment's layout
 * constructor.
 */
package breakouthowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Breakout how-to-play page 3. */
public class HowToPlayPageThree extends Fragment {
    public HowToPlayPageThree() {
        super(R.layout.breakout_howtoplay_page3);
    }
}
