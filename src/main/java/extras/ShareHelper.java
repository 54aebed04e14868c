package extras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/** Shares text through the system's send chooser. */
public class ShareHelper {

    /**
     * Opens a chooser for a plain-text message with the subject and body; appendStoreLink adds the
     * app's store address to the body. Returns true when the chooser was started.
     */
    public static boolean share(Activity activity, CharSequence chooserTitle, StringBuilder subject,
                                StringBuilder body, boolean appendStoreLink) {
        if (appendStoreLink) {
            body.append(" https://play.google.com/store/apps/details?id=")
                    .append(activity.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
