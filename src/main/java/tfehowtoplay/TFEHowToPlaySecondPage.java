/*
 * TFE how-to-play second page; Fragment inflates the layout id given to super.
 */
package tfehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class TFEHowToPlaySecondPage extends Fragment {
    public TFEHowToPlaySecondPage() {
        super(R.layout.fragment_tfe_howtoplay_page2);
    }
}
