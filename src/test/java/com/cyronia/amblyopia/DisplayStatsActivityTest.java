/*
 * Seeds each game's stat values in its own preference file, opens DisplayStatsActivity, and checks
 * the strings it derives from them. Times show as hours and two-digit minutes, accuracy as a
 * two-decimal percentage, averages as two-decimal quotients, and stats never stored show "--" or
 * zero. Every store call has to run before the activity is built, because the expected text comes
 * from the preferences as they are when the screen is set up.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayStatsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both the file name and the key come from string resources, so the test writes the same names
     * the screen looks up. commit() writes synchronously, so the value is in place before the
     * activity reads it.
     */
    private void store(int fileKey, int key, long value) {
        app.getSharedPreferences(app.getString(fileKey), Context.MODE_PRIVATE)
                .edit().putLong(app.getString(key), value).commit();
    }

    private static String text(DisplayStatsActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void showsWhatTheGamesStored() {
        // 5,430,000 ms is 90.5 minutes, which shows as "1 hours 30 mins": the leftover seconds are
        // dropped.
        store(R.string.cc_preference_file_key, R.string.character_chart_stat_time_played_millis, 5_430_000L);
        // 45 right out of 45 + 5 answers gives the 90.00% accuracy.
        store(R.string.cc_preference_file_key, R.string.character_chart_stat_letters_correct, 45);
        store(R.string.cc_preference_file_key, R.string.character_chart_stat_letters_incorrect, 5);
        // 7 dodges over 2 finished games gives the 3.50 average.
        store(R.string.flappy_preference_file_key, R.string.flappy_stat_games_finished, 2);
        store(R.string.flappy_preference_file_key, R.string.flappy_stat_total_dodges, 7);
        store(R.string.snake_preference_file_key, R.string.snake_stat_total_scores, 9);
        // 10 moves over 4 finished games gives the 2.50 average.
        store(R.string.tfe_preference_file_key, R.string.tfe_stat_games_finished, 4);
        store(R.string.tfe_preference_file_key, R.string.tfe_stat_total_moves, 10);
        // The merge counts are a list read by position: entries 2 and 3 feed the 4 and 8 tile
        // rows. Rows past the list's end, such as 16 and 32768, are hidden.
        app.getSharedPreferences(app.getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE)
                .edit().putString(app.getString(R.string.tfe_stat_merge_counts), "[0,0,4,2]").commit();
        // Two hours and five minutes, shown with the minutes padded to "05".
        store(R.string.agweb_preference_file_key, R.string.agweb_stat_time_played_millis, 2 * 3_600_000L + 5 * 60_000L);
        store(R.string.agweb_preference_file_key, R.string.agweb_stat_total_pages_loaded, 7);

        // As the home screen's stats tile starts it.
        DisplayStatsActivity stats = Robolectric.buildActivity(DisplayStatsActivity.class,
                new Intent(app, DisplayStatsActivity.class)).setup().get();

        assertEquals("1 hours 30 mins", text(stats, R.id.CCTimePlayedTextView));
        assertEquals("90.00%", text(stats, R.id.CCAccuracyTextView));
        assertEquals("3.50", text(stats, R.id.FlappyAvgDodgesTextView));
        assertEquals("9", text(stats, R.id.SnakeTotalFoodEatenTextView));
        // No finished-game count is stored for the snake game, so its average and wall crashes
        // show "--" rather than a number.
        assertEquals("--", text(stats, R.id.SnakeAverageFoodPerGameTextView));
        assertEquals("--", text(stats, R.id.SnakeWallCrashesTextView));
        // Nothing is stored for the block stacker, so its time reads as zero.
        assertEquals("0 hours 00 mins", text(stats, R.id.BlockStackerTimePlayedTextView));
        assertEquals("2.50", text(stats, R.id.TFEAverageMovesPerGameTextView));
        assertEquals("4", text(stats, R.id.TFETile4TextView));
        assertEquals("2", text(stats, R.id.TFETile8TextView));
        assertEquals(View.VISIBLE, stats.findViewById(R.id.TFE_Tile8Row).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.TFE_Tile16Row).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.TFE_Tile32768Row).getVisibility());
        assertEquals("2 hours 05 mins", text(stats, R.id.AGWebTimePlayedTextView));
        assertEquals("7", text(stats, R.id.AGWebPagesLoadedTextView));
    }
}
