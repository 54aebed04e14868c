/*
 * Shows an alert dialog whose title, message, button labels, outside-touch setting and an optional
 * caller Bundle are stored in the fragment arguments, so they are read back whenever the dialog is
 * built. Callers go through show, which reuses an AlertDialogFragment already registered under the
 * tag or creates one with newInstance, and calls show only when FragmentUtils.isShowing reports it
 * is not up. onCreateDialog rebuilds the dialog from those arguments and sends button clicks to
 * the listener that onAttach takes from the host context and onDetach clears. The tag and userData
 * handed back let one host tell several dialogs apart.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import base.BaseDialogFragment;
import util.FragmentUtils;

/** Class to manage an alert dialog */
public class AlertDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys; newInstance writes and onCreateDialog reads under these same constants.
     */
    private static final String ARG_KEY_FRAGMENT_TAG = "ARG_KEY_FRAGMENT_TAG";
    private static final String ARG_KEY_TITLE = "title";
    private static final String ARG_KEY_MESSAGE = "message";
    private static final String ARG_KEY_POSITIVE_BUTTON = "positiveButton";
    private static final String ARG_KEY_NEGATIVE_BUTTON = "negativeButton";
    private static final String ARG_KEY_CANCELEDONTOUCHOUTSIDE = "canceledOnTouchOutside";
    private static final String ARG_KEY_USERDATA = "userData";

    /**
     * The host context must implement this; tag is the one given to newInstance or show, and
     * userData is the Bundle given there, which may be null.
     */
    public interface OnButtonClickedListener {
        void onPositiveClicked(DialogInterface dialog, @NonNull String tag, @Nullable Bundle userData);
        void onNegativeClicked(DialogInterface dialog, @NonNull String tag, @Nullable Bundle userData);
    }
    /**
     * Set only between onAttach and onDetach; the click handlers call it without a null check.
     */
    private OnButtonClickedListener listener;

    /** Used to construct an instance of the dialog without showing it */
    public static AlertDialogFragment newInstance(
            @NonNull String tag,
            int titleResId,
            int messageResId,
            @StringRes int positiveTextResId,
            @StringRes int negativeTextResId,
            boolean cancelable,
            boolean canceledOnTouchOutside,
            @Nullable Bundle userData) {
        // Values go into the arguments rather than fields so onCreateDialog can read them after
        // the system recreates the fragment.
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_FRAGMENT_TAG, tag);
        args.putInt(ARG_KEY_TITLE, titleResId);
        args.putInt(ARG_KEY_MESSAGE, messageResId);
        args.putInt(ARG_KEY_POSITIVE_BUTTON, positiveTextResId);
        args.putInt(ARG_KEY_NEGATIVE_BUTTON, negativeTextResId);
        args.putBoolean(ARG_KEY_CANCELEDONTOUCHOUTSIDE, canceledOnTouchOutside);
        args.putBundle(ARG_KEY_USERDATA, userData);
        dialog.setArguments(args);
        // Cancelable is set on the fragment itself rather than stored in the arguments.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** Method to show (construct if needed) the dialog */
    public static AlertDialogFragment show(
            @NonNull FragmentManager fm,
            @NonNull String tag,
            int titleResId,
            int messageResId,
            @StringRes int positiveTextResId,
            @StringRes int negativeTextResId,
            boolean cancelable,
            boolean canceledOnTouchOutside,
            @Nullable Bundle userData) {

        // When a fragment under this tag exists it keeps its own arguments, so the title, message
        // and buttons passed here are ignored; a fragment of another class under the tag fails the
        // instanceof test and a second one is created.
        Fragment existing = fm.findFragmentByTag(tag);
        AlertDialogFragment dialog = (existing instanceof AlertDialogFragment) ? (AlertDialogFragment)existing : null;
        if (dialog == null) {
            dialog = newInstance(tag, titleResId, messageResId,
                    positiveTextResId, negativeTextResId,
                    cancelable, canceledOnTouchOutside, userData);
        }

        if (!FragmentUtils.isShowing(dialog)) { // Make sure not to call show(...) twice on the same instance
            dialog.show(fm, tag);
        }
        // Returns the reused or new instance whether or not show was called.
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Assumes the arguments set by newInstance; tag and userData are final so the anonymous
        // click listeners can capture them.
        final String tag = getArguments().getString(ARG_KEY_FRAGMENT_TAG);
        final int titleResId = getArguments().getInt(ARG_KEY_TITLE);
        final int messageResId = getArguments().getInt(ARG_KEY_MESSAGE);
        final int positiveTextResId = getArguments().getInt(ARG_KEY_POSITIVE_BUTTON);
        final int negativeTextResId = getArguments().getInt(ARG_KEY_NEGATIVE_BUTTON);
        final boolean canceledOnTouchOutside = getArguments().getBoolean(ARG_KEY_CANCELEDONTOUCHOUTSIDE);
        final Bundle userData = getArguments().getBundle(ARG_KEY_USERDATA);

        // A resource id of 0 means leave that part out, e.g. negativeTextResId 0 gives a dialog
        // with only a positive button.
        if (titleResId != 0) { builder.setTitle(titleResId); }
        if (messageResId != 0) { builder.setMessage(messageResId); }
        if (positiveTextResId != 0) {
            builder.setPositiveButton(positiveTextResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener field is read at click time, so the current host receives the
                    // callback.
                    listener.onPositiveClicked(dialog, tag, userData);
                }
            });
        }
        if (negativeTextResId != 0) {
            builder.setNegativeButton(negativeTextResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClicked(dialog, tag, userData);
                }
            });
        }
        Dialog dialog = builder.create();
        // Applied to the created Dialog, since it is set after builder.create().
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when attached to a context that does not implement the callback, rather than
        // failing later on the first click.
        if (context instanceof OnButtonClickedListener) {
            listener = (OnButtonClickedListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnButtonClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached host.
        listener = null;
    }
}
