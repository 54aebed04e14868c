/*
 * Supplies the rating dialog an Engagement shows once all its rules are met; the prompt is already
 * counted when showPrompt runs.
 */
package engageprompts;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.cyronia.amblyopia.R;

import engage.Engagement;
import helpers.StoreUtils;

/** Asks the user to rate the app; "Rate now" opens its store page. */
public class PromptEngagement extends Engagement {

    public PromptEngagement(String id, Activity host, boolean flag) {
        super(id, host, flag);
    }

    @Override
    protected void showPrompt(PromptListener listener) {
        // Back or an outside touch cancels and reports false like Later; a button click dismisses
        // without cancelling, so each dialog reports once.
        new AlertDialog.Builder(host)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> {
                    StoreUtils.openStore(host, host.getPackageName());
                    listener.onPromptClosed(true);
                })
                .setNegativeButton(R.string.rating_later, (dialog, which) -> listener.onPromptClosed(false))
                .setOnCancelListener(dialog -> listener.onPromptClosed(false))
                .show();
    }
}
