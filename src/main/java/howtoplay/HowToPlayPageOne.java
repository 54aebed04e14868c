package howtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/**
 * First page of the letter chart's how-to-play dialog.
 */
public class HowToPlayPageOne extends Fragment {
    public HowToPlayPageOne() {
        super(R.layout.fragment_cc_howtoplay_page_one);
    }
}
