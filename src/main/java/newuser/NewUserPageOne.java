package newuser;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Page 1 of the new-user tutorial. */
public class NewUserPageOne extends Fragment {
    public NewUserPageOne() {
        super(R.layout.fragment_newuser_page1);
    }
}
