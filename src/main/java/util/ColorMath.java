package util;

public final class ColorMath {
    private ColorMath() {}

    /** Maps percent 0..100 onto from..to. */
    public static float percentToRange(int percent, float from, float to) {
        return from + (to - from) * percent / 100f;
    }

    /** Maps percent 0..100 onto from..to, rounded. */
    public static int percentToIntRange(int percent, int from, int to) {
        return Math.round(percentToRange(percent, from, to));
    }
}
