/*
 * Shows the third block stacker how-to-play page by passing its layout to Fragment's layout
 * constructor.
 */
package blockstackerhowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Block stacker how-to-play page. */
public class HowToPlayPage3 extends Fragment {

    public HowToPlayPage3() {
        super(R.layout.fragment_blockstacker_howtoplay_page3);
    }
}
