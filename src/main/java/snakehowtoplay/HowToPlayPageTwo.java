/*
 * Snake how-to-play page two; Fragment inflates the layout id passed to super.
 */
package snakehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class HowToPlayPageTwo extends Fragment {
    public HowToPlayPageTwo() {
        super(R.layout.fragment_snake_howtoplay_page_two);
    }
}
