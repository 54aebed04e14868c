/*
 * Shows the second breakout how-to-play page by passing its layout to Fragment's layout
 * constructor.
 */
package breakouthowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Breakout how-to-play page 2. */
public class HowToPlayPageTwo extends Fragment {
    public HowToPlayPageTwo() {
        super(R.layout.breakout_howtoplay_page2);
    }
}
