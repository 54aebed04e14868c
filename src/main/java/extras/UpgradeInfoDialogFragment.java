/*
 * Shows a one-button notice; building it in onCreateDialog lets DialogFragment rebuild it after
 * the activity is recreated.
 */
package extras;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyronia.amblyopia.R;

/** Tells a returning user what changed in this version. */
public class UpgradeInfoDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so clicking it only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.upgrade_info_title)
                .setMessage(R.string.upgrade_info_message)
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }
}
