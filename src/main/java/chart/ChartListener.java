package chart;

/**
 * Told of each letter the user taps on the chart page.
 */
public interface ChartListener {
    void onLetterTyped(char c);
}
