/*
 * Computes a damped spring curve: at t = 0 it returns 0, and with a positive amplitude the cosine
 * swings it above and below 1 while the exponential shrinks each swing.
 */
package animation;

import android.view.animation.Interpolator;

/**
 * Damped spring that overshoots and settles at 1: 1 - e^(-t/amplitude) * cos(frequency * t).
 */
public class SpringInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public SpringInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float t) {
        return (float) (1 - Math.exp(-t / amplitude) * Math.cos(frequency * t));
    }
}
