/*
 * TFE how-to-play third page; Fragment inflates the layout id given to super.
 */
package tfehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class TFEHowToPlayThirdPage extends Fragment {
    public TFEHowToPlayThirdPage() {
        super(R.layout.fragment_tfe_howtoplay_page3);
    }
}
