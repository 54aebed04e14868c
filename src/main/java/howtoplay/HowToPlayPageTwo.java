package howtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/**
 * Second page of the letter chart's how-to-play dialog.
 */
public class HowToPlayPageTwo extends Fragment {
    public HowToPlayPageTwo() {
        super(R.layout.fragment_cc_howtoplay_page_two);
    }
}
