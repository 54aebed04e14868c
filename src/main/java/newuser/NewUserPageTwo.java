package newuser;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

/** Page 2 of the new-user tutorial. */
public class NewUserPageTwo extends Fragment {
    public NewUserPageTwo() {
        super(R.layout.fragment_newuser_page2);
    }
}
