/*
 * Shows a dialog with one text field and hands what the user typed to the host activity when the
 * add button is pressed; the cancel button just dismisses it. The host is captured in onAttach,
 * which runs before onCreateDialog, so the listener is set before any button exists. A host that
 * does not implement AddWordDialogListener fails at attach time with a ClassCastException naming
 * it. The text is passed as typed, with no trimming or empty check.
 */
package com.cyronia.amblyopia.characterchart;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cyronia.amblyopia.R;

public class AddWordDialogFragment extends DialogFragment {

    /**
     * Callback the host activity must implement; word is the EditText's current content, which may
     * be empty or padded with spaces.
     */
    public interface AddWordDialogListener {
        void onWordAdded(DialogFragment dialog, CharSequence word);
    }

    AddWordDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        final EditText wordInput;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog becomes the container once this view is
        // passed to setView.
        View dialogView = inflater.inflate(R.layout.fragment_cc_add_word, null);
        wordInput = dialogView.findViewById(R.id.addWordEditText);

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the entered word back to the host activity
                        listener.onWordAdded(AddWordDialogFragment.this,
                                wordInput.getText());
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        Dialog result = builder.create();
        // Show the keyboard automatically
        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            listener = (AddWordDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement AddWordDialogListener");
        }
    }
}
