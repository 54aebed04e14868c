/*
 * Snake how-to-play page one; Fragment inflates the layout id passed to super.
 */
package snakehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class HowToPlayPageOne extends Fragment {
    public HowToPlayPageOne() {
        super(R.layout.fragment_snake_howtoplay_page_one);
    }
}
