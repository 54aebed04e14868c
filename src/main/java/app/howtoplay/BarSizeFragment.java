/*
 * Animates the xBarSize property of a BarsTileView between 30 and 300, reversing forever with 3000
 * ms per leg. On first creation the animator starts after a 2000 ms delay; on recreation it starts
 * at once from the play time saved in onSaveInstanceState, so the motion resumes where it left
 * off. onDestroyView removes any pending start and cancels the animator.
 */
package app.howtoplay;

import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;
import com.cyronia.amblyopia.agweb.onboarding.BarsTileView;

public class BarSizeFragment extends Fragment {

    private static final String STATE_LONG_BARSIZEANIMATOR_CURRENTPLAYTIME =
            "STATE_LONG_BARSIZEANIMATOR_CURRENTPLAYTIME";

    /**
     * Assigned in onCreateView and read by onSaveInstanceState and onDestroyView.
     */
    private ObjectAnimator barAnimator;
    /**
     * Main-looper handler that holds only the delayed start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BarSizeFragment() {}

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);

        state.putLong(STATE_LONG_BARSIZEANIMATOR_CURRENTPLAYTIME,
                barAnimator.getCurrentPlayTime());
    }

    @SuppressLint("ObjectAnimatorBinding")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The 1500 ms default is half of one 3000 ms leg; with the default accelerate-decelerate
        // interpolator that gives fraction 0.5, so the bar starts at 30 + 0.5 × 270 = 165.
        final long startTime = (savedInstanceState != null) ?
                savedInstanceState.getLong(STATE_LONG_BARSIZEANIMATOR_CURRENTPLAYTIME, 1500L) : 1500L;

        View v =inflater.inflate(R.layout.fragment_agweb_howtoplay_fragment1, container, false);
        final BarsTileView barsView = v.findViewById(R.id.BarsOverlay);

        // Transition size 0 keeps the page on bar width alone.
        barsView.setXTransitionSize(0);
        // The property name is resolved by reflection to setXBarSize on BarsTileView, hence the
        // lint suppression.
        barAnimator = ObjectAnimator.ofInt(barsView, "xBarSize", 30,300);
        barAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        barAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        barAnimator.setDuration(3000);
        // Applies the value for this play time now, so the view shows that size during the 2000 ms
        // wait.
        barAnimator.setCurrentPlayTime(startTime);
        barAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        // Redraws on every frame so each new size is drawn.
                        barsView.invalidate();
                    }
                });

        if (savedInstanceState == null) {
            final long handlerDelay = 2000L;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // start() begins from play time 0, so the chosen time is applied again
                    // straight after it.
                    barAnimator.start();
                    barAnimator.setCurrentPlayTime(startTime); // seamless transition after initial delay
                }
            }, handlerDelay);
        } else {
            barAnimator.start();
            barAnimator.setCurrentPlayTime(startTime); // seamless transition after rotation, theme change, etc.
        }
        return v;
    }

    /** The pulse runs only while the view is shown: a pending start and the animator stop here. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every queued callback, which cancels the delayed start if the view
        // is destroyed within 2000 ms.
        handler.removeCallbacksAndMessages(null);
        barAnimator.cancel();
    }
}
