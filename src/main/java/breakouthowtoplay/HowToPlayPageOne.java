/*
 * Shows the first breakout how-to-play page by passing its layout to Fragment's layout
 * constructor.
 */
package breakouthowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Breakout how-to-play page 1. */
public class HowToPlayPageOne extends Fragment {
    public HowToPlayPageOne() {
        super(R.layout.breakout_howtoplay_page1);
    }
}
