/*
 * Collects feedback text in a dialog and sends it as a plain-text message. showFeedback stores the
 * findings in the dialog's arguments; when the user taps Send, send reads them back and appends
 * them after the text before starting a chooser.
 */
package feedback;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyronia.amblyopia.R;

import java.util.LinkedHashMap;
import java.util.Map;

/** Asks the user for feedback and sends it, with the findings attached, through a send chooser. */
public class FeedbackHelper {

    private static final String ARG_FINDINGS = "findings";

    /** Shows the feedback dialog; attachScreenshot is not supported and is ignored. */
    public static void showFeedback(FragmentManager fragmentManager,
                                    LinkedHashMap<String, String> findings,
                                    boolean attachScreenshot) {
        FeedbackDialogFragment dialog = new FeedbackDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle rather than a field, so the findings survive when the
        // fragment is recreated; LinkedHashMap is Serializable and keeps its key order.
        args.putSerializable(ARG_FINDINGS, findings);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "FeedbackDialogFragment");
    }

    /** The dialog with the text field; Send hands the text and findings to the app the user picks. */
    public static class FeedbackDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The field belongs to this dialog alone; the Send lambda reads its text at click
            // time.
            final EditText input = new EditText(requireContext());
            input.setHint(R.string.feedback_hint);
            input.setMinLines(3);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.feedback_title)
                    .setView(input)
                    .setPositiveButton(R.string.feedback_send,
                            (dialog, which) -> send(input.getText().toString()))
                    .setNegativeButton(R.string.feedback_cancel, null)
                    .create();
        }

        private void send(String text) {
            // The text, a blank line, then one "key: value" line per finding in map order; e.g.
            // "Hi" with {level=3} gives "Hi", a blank line, "level: 3" and a newline.
            StringBuilder body = new StringBuilder(text).append("\n\n");
            @SuppressWarnings("unchecked")
            Map<String, String> findings =
                    (Map<String, String>) requireArguments().getSerializable(ARG_FINDINGS);
            for (Map.Entry<String, String> finding : findings.entrySet()) {
                body.append(finding.getKey()).append(": ").append(finding.getValue()).append('\n');
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            // When no app accepts the send intent the exception is caught, so Send just closes the
            // dialog with nothing sent.
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.feedback_title)));
            } catch (ActivityNotFoundException e) {
                // No app to send with.
            }
        }
    }
}
