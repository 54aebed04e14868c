/*
 * Snake how-to-play page three; Fragment inflates the layout id passed to super.
 */
package snakehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class HowToPlayPageThree extends Fragment {
    public HowToPlayPageThree() {
        super(R.layout.fragment_snake_howtoplay_page_three);
    }
}
