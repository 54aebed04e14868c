package base;

import androidx.fragment.app.DialogFragment;

/** Common base of the app's dialogs. */
public class BaseDialogFragment extends DialogFragment {
}
