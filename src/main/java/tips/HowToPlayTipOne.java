/*
 * First Flappy how-to-play page; the Fragment constructor receives its layout id to inflate.
 */
package tips;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Flappy how-to-play page. */
public class HowToPlayTipOne extends Fragment {

    public HowToPlayTipOne() {
        super(R.layout.fragment_flappy_howtoplay_one);
    }
}
