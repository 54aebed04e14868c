/*
 * Shows a splash layout and, after a fixed delay, routes the user by asking the application object
 * whether an update is required or a newer version exists. onResume posts the routing runnable on
 * a new main-looper handler. onPause removes that runnable and dismisses either update dialog, so
 * leaving the screen cancels a pending route and returning restarts the full delay. Dialog button
 * clicks come back through the listener callbacks, which tell the two dialogs apart by fragment
 * tag and then open the store and finish, finish, or go on to the main screen.
 */
package com.cyronia.amblyopia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.AlertDialogFragment;
import helpers.StoreUtils;
import util.Assertions;
import util.FragmentUtils;

public class SplashScreenActivity extends AppCompatActivity
        implements AlertDialogFragment.OnButtonClickedListener {

    /**
     * Delay in milliseconds before routing; at 1500 the splash stays up for at least 1.5 seconds
     * after each resume.
     */
    private static int splashDelayMs = 1500;
    /**
     * These tags identify each dialog both in the button callbacks and when onPause looks them up
     * to dismiss them.
     */
    private final String forceUpdateTag = "FRAGMENT_TAG_FORCE_UPDATE";
    private final String notLatestTag = "FRAGMENT_TAG_NOT_LATEST";

    private Handler handler = null;

    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            routeAfterSplash();
        }
    };

    /**
     * Force update is checked first, so when both checks are true only the blocking dialog is
     * shown.
     */
    private void routeAfterSplash() {
        AmblyopiaApplication app = (AmblyopiaApplication) getApplication();
        if (app.isUpdateRequired()) {
            showForceUpdateDialog();
        } else if (app.isNewerVersion()) {
            showNotLatestDialog();
        } else {
            startMainActivity();
        }
    }

    /* App operations */

    private void openStorePage() {
        StoreUtils.openStore(this, getPackageName());
    }

    /* Force update */

    private void showForceUpdateDialog() {
        // Unlike the not-latest dialog, the negative button here exits, so the user cannot reach
        // the main screen from this dialog without updating.
        AlertDialogFragment.show(getSupportFragmentManager(),
                forceUpdateTag,
                R.string.update_title,
                R.string.update_message_force,
                R.string.update_button_updateNow,
                R.string.update_button_exit,
                false,
                false,
                null);
    }

    private void finishActivity() {
        finish();
    }

    private void openStoreAndFinish() {
        openStorePage();
        finish();
    }

    /* Not latest version */

    private void showNotLatestDialog() {
        AlertDialogFragment.show(getSupportFragmentManager(),
                notLatestTag,
                R.string.update_title,
                R.string.update_message_warn,
                R.string.update_button_updateNow,
                R.string.update_button_later,
                false,
                false,
                null);
    }

    private void navigateToMain() {
        startMainActivity();
    }

    private void openStoreAndFinishOptional() {
        openStorePage();
        finish();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in the main screen
        // does not return here.
        finish();
    }

    // --- Dialog callbacks ---

    @Override
    public void onNegativeClicked(DialogInterface dialog, String dialogTag, Bundle args) {
        // A tag matching neither dialog's constant fails an assertion instead of taking any
        // navigation step.
        if (dialogTag.contentEquals(forceUpdateTag)) {
            finishActivity();
        } else if (dialogTag.contentEquals(notLatestTag)) {
            navigateToMain();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, String dialogTag, Bundle args) {
        if (dialogTag.contentEquals(forceUpdateTag)) {
            openStoreAndFinish();
        } else if (dialogTag.contentEquals(notLatestTag)) {
            openStoreAndFinishOptional();
        } else {
            Assertions.fail("Unknown dialog " + dialog.toString());
        }
    }

    // --- Lifecycle methods ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Assertions.assertWithMessage("Unknown build flavor", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(navigateRunnable);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // A dismissed dialog is not lost: the runnable posted on the next resume routes again and
        // shows the matching dialog anew.
        AlertDialogFragment forceUpdateDialog = (AlertDialogFragment) fragmentManager.findFragmentByTag(forceUpdateTag);
        if (FragmentUtils.isShowing(forceUpdateDialog)) {
            forceUpdateDialog.dismiss();
        }
        AlertDialogFragment notLatestDialog = (AlertDialogFragment) fragmentManager.findFragmentByTag(notLatestTag);
        if (FragmentUtils.isShowing(notLatestDialog)) {
            notLatestDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(navigateRunnable, splashDelayMs);
    }
}
