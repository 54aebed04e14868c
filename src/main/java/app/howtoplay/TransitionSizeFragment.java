/*
 * Animates the xTransitionSize property of a BarsTileView between 0 and 50 while its bar size
 * stays at 100, reversing forever with 3000 ms per leg. A fresh view waits 2000 ms and then plays
 * from time 0; a recreated view starts at once from the play time saved in onSaveInstanceState.
 * onDestroyView removes the pending start and cancels the animator, so nothing runs after the view
 * is gone.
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

public class TransitionSizeFragment extends Fragment {

    /**
     * Same key string as in BarSizeFragment; each fragment saves into its own bundle, so they do not
     * clash.
     */
    private static final String STATE_LONG_TRANSITIONSIZEANIMATOR_CURRENTPLAYTIME =
            "STATE_LONG_BARSIZEANIMATOR_CURRENTPLAYTIME";

    /**
     * Assigned in onCreateView and read by onSaveInstanceState and onDestroyView.
     */
    private ObjectAnimator transitionAnimator;
    /**
     * Main-looper handler used only for the delayed first start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TransitionSizeFragment() {}

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong(STATE_LONG_TRANSITIONSIZEANIMATOR_CURRENTPLAYTIME,
                transitionAnimator.getCurrentPlayTime());
    }

    @SuppressLint("ObjectAnimatorBinding")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A fresh view starts at 0, i.e. transition size 0; a restored Bundle without the key
        // falls back to 1500 ms, half a leg, which with the accelerate-decelerate default gives 0
        // + 0.5 × 50 = 25.
        final long startTime = (savedInstanceState != null) ?
                savedInstanceState.getLong(STATE_LONG_TRANSITIONSIZEANIMATOR_CURRENTPLAYTIME, 1500L) : 0L;

        View v =inflater.inflate(R.layout.fragment_agweb_howtoplay_fragment2, container, false);
        final BarsTileView barsView = v.findViewById(R.id.BarsOverlay);

        // A fixed bar size of 100 makes the transition size the only thing that changes.
        barsView.setXBarSize(100);
        barsView.setXTransitionSize(0);
        // The property name is resolved by reflection to setXTransitionSize on BarsTileView, hence
        // the lint suppression.
        transitionAnimator = ObjectAnimator.ofInt(barsView, "xTransitionSize", 0,50);
        transitionAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        transitionAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        transitionAnimator.setDuration(3000);
        // Applies the value for the start time now, so the view shows that state before the
        // animator runs.
        transitionAnimator.setCurrentPlayTime(startTime);
        transitionAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        // Redraws on every frame so each new transition size is drawn.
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
                    transitionAnimator.start();
                    transitionAnimator.setCurrentPlayTime(startTime); // seamless transition after initial delay
                }
            }, handlerDelay);
        } else {
            transitionAnimator.start();
            transitionAnimator.setCurrentPlayTime(startTime); // seamless transition after rotation, theme change, etc.
        }
        return v;
    }

    /** The pulse runs only while the view is shown: a pending start and the animator stop here. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every queued callback, which drops the delayed start if the view
        // goes away first.
        handler.removeCallbacksAndMessages(null);
        // Cancelling stops updates that would otherwise keep setting and redrawing the old
        // BarsTileView.
        transitionAnimator.cancel();
    }
}
