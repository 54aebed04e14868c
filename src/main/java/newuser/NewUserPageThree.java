package newuser;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Page 3 of the new-user tutorial. */
public class NewUserPageThree extends Fragment {
    public NewUserPageThree() {
        super(R.layout.fragment_newuser_page3);
    }
}
