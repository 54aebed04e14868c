/*
 * Drives the app from its manifest launcher entry and follows one hop of navigation. It then
 * renders the reached activity and any showing dialog into a single PNG and prints the visible
 * texts. launcherReachesHomeScreen uses start() for each activity, so each screen runs its posted
 * main-thread work before the next step. printTexts walks the view trees depth-first for the
 * console listing.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host here (the README's start command): the launcher activity of the
 * manifest is started as a device would, the splash routes on, and the screen reached, with the
 * dialog showing over it, is saved as target/screen.png with its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest {

    @Test
    public void launcherReachesHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the activity that the manifest marks as the launcher. This
        // gives an intent with an explicit component, which start() can load by class name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(launch);
        // Advances the paused main looper by 1.5 s, so a delayed route from the launcher activity
        // fires and records the activity it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // When no activity was started, the launcher screen itself is what gets saved and
        // asserted.
        if (next != null) {
            activity = start(next);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture matches the window as
        // drawn.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        // A dialog has its own window, so it is not inside the activity's decor view and must be
        // drawn onto the same canvas separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Where the window manager puts the dialog on the screen, behind it the dim a user sees
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            Rect frame = new Rect();
            // Gravity.apply places a box of the dialog's size inside the full picture, shifted by
            // the window's x and y offsets, and so gives the dialog's top-left corner.
            Gravity.apply(attrs.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, picture.getWidth(), picture.getHeight()), attrs.x, attrs.y, frame);
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A dim amount of 0.5, for example, gives alpha round(127.5) = 128 of black over
                // the screen already drawn.
                canvas.drawColor(Color.argb(Math.round(attrs.dimAmount * 255), 0, 0, 0));
            }
            // Translating moves the canvas origin to the dialog's corner, so its decor view draws
            // at the computed place.
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
        }
        File file = new File("target/screen.png");
        // Creates the target directory if it is absent, since FileOutputStream does not create
        // parent directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + ", picture: " + file.getAbsolutePath());
        printTexts(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        assertEquals(MainActivity.class, activity.getClass());
        // First run: the new-user tutorial is up
        assertTrue(((MainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("NewUserDialogFragment").isAdded());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The unchecked cast holds only when the intent names an Activity subclass. Class.forName
        // throws ClassNotFoundException for a name that is not on the test classpath.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what onCreate and onResume posted, such as fragment transactions, so callers see
        // the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops here rather than printing texts
        // the user cannot see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
