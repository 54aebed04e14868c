/*
 * TFE how-to-play first page; Fragment inflates the layout id given to super.
 */
package tfehowtoplay;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class TFEHowToPlayFirstPage extends Fragment {
    public TFEHowToPlayFirstPage() {
        super(R.layout.fragment_tfe_howtoplay_page1);
    }
}
