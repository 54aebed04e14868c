/*
 * Shows lifetime statistics for each game on one screen. Each game's stats come from its own
 * private SharedPreferences file, and the screen writes them as formatted text into views of the
 * stats layout. onCreate sets up the toolbar with an up button, then calls one show method per
 * game. Every counter is a long that defaults to 0 when absent. Time played is split into whole
 * hours and minutes. Averages and percentages are computed only when their divisor is positive and
 * are shown as -- otherwise. The tile section hides rows for tiles with no stored count.
 */
package com.cyronia.amblyopia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyronia.amblyopia.twentyfortyeight.TFEActivity;

import java.util.ArrayList;

public class DisplayStatsActivity extends AppCompatActivity
{
    private final boolean statsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_stats);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar must run first; otherwise getSupportActionBar has no toolbar to
        // return.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Each call reads only its own preferences file and fills only its own views, so the order
        // of these calls does not change the result.
        showCharacterChartStats();
        showSnakeStats();
        showBreakoutStats();
        showTfeStats();
        showFlappyStats();
        showBlockStackerStats();
        showAgWebStats();
    }

    private void showAgWebStats()
    {
        TextView timePlayedTextView = findViewById(R.id.AGWebTimePlayedTextView);
        TextView pagesLoadedTextView = findViewById(R.id.AGWebPagesLoadedTextView);

        // The file name comes from a string resource; a file or key that was never written reads
        // as 0 below.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.agweb_preference_file_key), Context.MODE_PRIVATE);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.agweb_stat_time_played_millis), 0L);
        // For example, 5,430,000 ms gives 90 whole minutes, % 60 leaves 30, and
        // 5,430,000 / 3,600,000 gives 1 hour, shown as "1 hours 30 mins".
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        // Minutes are zero-padded to two digits and hours are not: 3,900,000 ms shows as 1 hours
        // 05 mins, and 0 shows as 0 hours 00 mins.
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        long totalPagesLoaded = prefs.getLong(getString(R.string.agweb_stat_total_pages_loaded), 0L);
        // Printed as a plain count with no grouping separators.
        pagesLoadedTextView.setText(Long.toString(totalPagesLoaded));
    }

    private void showBlockStackerStats()
    {
        TextView timePlayedTextView = findViewById(R.id.BlockStackerTimePlayedTextView);
        TextView totalGamesTextView = findViewById(R.id.BlockStackerGamesPlayedTextView);
        TextView highScoreTextView = findViewById(R.id.BlockStackerHighScoreTextView);
        TextView totalLinesTextView = findViewById(R.id.BlockStackerLinesClearedTextView);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.blockstacker_preference_file_key), Context.MODE_PRIVATE);

        // Same hours and minutes split as the other games: 10,800,000 ms gives 180 minutes, which
        // is 0 after % 60, and 3 hours.
        long totalTimePlayedMillis = prefs.getLong(getString(R.string.blockstacker_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        // Block stacker counts finished games under a games-finished key, while breakout and snake
        // use a games-played key.
        long totalGamesPlayed = prefs.getLong(getString(R.string.blockstacker_stat_games_finished), 0L);
        totalGamesTextView.setText(Long.toString(totalGamesPlayed));

        long highScore = prefs.getLong(getString(R.string.blockstacker_stat_high_score), 0L);
        highScoreTextView.setText(Long.toString(highScore));

        long totalLines = prefs.getLong(getString(R.string.blockstacker_stat_total_lines), 0L);
        totalLinesTextView.setText(Long.toString(totalLines));
    }

    private void showBreakoutStats()
    {
        TextView timePlayedTextView = findViewById(R.id.BreakoutTimePlayedTextView);
        TextView totalGamesTextView = findViewById(R.id.BreakoutGamesPlayedTextView);
        TextView highScoreTextView = findViewById(R.id.BreakoutHighScoreTextView);
        TextView totalBricksBrokenTextView = findViewById(R.id.BreakoutBricksBrokenTextView);
        TextView totalBallsFiredTextView = findViewById(R.id.BreakoutBallsUsedTextView);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.breakout_preference_file_key), Context.MODE_PRIVATE);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.breakout_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        long totalGamesPlayed = prefs.getLong(getString(R.string.breakout_stat_games_played), 0L);
        totalGamesTextView.setText(Long.toString(totalGamesPlayed));

        long highScore = prefs.getLong(getString(R.string.breakout_stat_high_score), 0L);
        highScoreTextView.setText(Long.toString(highScore));

        // Bricks broken and balls used are shown as raw totals, with no per-game average.
        long totalBricksBroken = prefs.getLong(getString(R.string.breakout_stat_bricks_broken), 0L);
        totalBricksBrokenTextView.setText(Long.toString(totalBricksBroken));

        long totalBallsFired = prefs.getLong(getString(R.string.breakout_stat_balls_used), 0L);
        totalBallsFiredTextView.setText(Long.toString(totalBallsFired));
    }

    /**
     * Reads the tap counts and words completed from the character chart file and derives accuracy
     * from the two tap counts.
     */
    private void showCharacterChartStats()
    {
        TextView timePlayedTextView = findViewById(R.id.CCTimePlayedTextView);
        TextView totalCorrectTextView = findViewById(R.id.CCCorrectTapsTextView);
        TextView totalMissesTextView = findViewById(R.id.CCMissedTapsTextView);
        TextView totalAccuracyTextView = findViewById(R.id.CCAccuracyTextView);
        TextView totalWordsCompletedTextView = findViewById(R.id.CCWordsCompletedTextView);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.character_chart_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        long totalCorrectLetters = prefs.getLong(getString(R.string.character_chart_stat_letters_correct), 0L);
        totalCorrectTextView.setText(Long.toString(totalCorrectLetters));

        long totalIncorrectLetters = prefs.getLong(getString(R.string.character_chart_stat_letters_incorrect), 0L);
        totalMissesTextView.setText(Long.toString(totalIncorrectLetters));

        // Accuracy uses correct plus missed taps as its base: 45 correct and 5 missed give 100.0 *
        // 45 / 50, shown as 90.00%.
        long totalLetters = totalCorrectLetters + totalIncorrectLetters;
        // With no taps recorded the percentage would divide by zero, so -- is shown instead.
        if (totalLetters > 0)
        {
            double percentage = 100.0 * totalCorrectLetters / totalLetters;
            // The width 2 in %02.2f never pads, because two decimals already make at least four
            // characters. %% prints a literal percent sign, and the decimal separator follows the
            // default locale.
            totalAccuracyTextView.setText(String.format("%02.2f%%", percentage));
        }
        else
        {
            totalAccuracyTextView.setText("--");
        }

        long wordsCompleted = prefs.getLong(getString(R.string.character_chart_stat_words_completed), 0L);
        totalWordsCompletedTextView.setText(Long.toString(wordsCompleted));
    }

    /**
     * Shows time played, finished games and high score, plus the totals and per-game averages of
     * jumps and dodges.
     */
    private void showFlappyStats()
    {
        TextView timePlayedTextView = findViewById(R.id.FlappyTimePlayedTextView);
        TextView totalGamesPlayedTextView = findViewById(R.id.FlappyGamesPlayedTextView);
        TextView highScoreTextView = findViewById(R.id.FlappyHighScoreTextView);
        TextView totalJumpsTextView = findViewById(R.id.FlappyTotalJumpsTextView);
        TextView averageJumpsTextView = findViewById(R.id.FlappyAvgJumpsTextView);
        TextView totalDodgesTextView = findViewById(R.id.FlappyTotalDodgesTextView);
        TextView averageDodgesTextView = findViewById(R.id.FlappyAvgDodgesTextView);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.flappy_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        long totalGamesPlayed = prefs.getLong(getString(R.string.flappy_stat_games_finished), 0L);
        totalGamesPlayedTextView.setText(Long.toString(totalGamesPlayed));

        long highScore = prefs.getLong(getString(R.string.flappy_stat_high_score), 0L);
        highScoreTextView.setText(Long.toString(highScore));

        // Both averages use the finished-game count as the divisor: 25 dodges over 4 games gives
        // 6.25.
        long totalDodges = prefs.getLong(getString(R.string.flappy_stat_total_dodges), 0L);
        totalDodgesTextView.setText(Long.toString(totalDodges));
        if (totalGamesPlayed > 0L)
        {
            // Computed in float, so very large totals lose precision sooner than the double
            // averages in the snake and 2048 sections.
            float averageDodges = (float) totalDodges / totalGamesPlayed;
            averageDodgesTextView.setText(String.format("%02.2f", averageDodges));
        }
        else
        {
            averageDodgesTextView.setText("--");
        }

        long totalJumps = prefs.getLong(getString(R.string.flappy_stat_total_jumps), 0L);
        totalJumpsTextView.setText(Long.toString(totalJumps));
        // Same zero-games check as for dodges, so both averages show -- together.
        if (totalGamesPlayed > 0L)
        {
            float averageJumps = (float) totalJumps / totalGamesPlayed;
            averageJumpsTextView.setText(String.format("%02.2f", averageJumps));
        }
        else
        {
            averageJumpsTextView.setText("--");
        }
    }

    private void showSnakeStats()
    {
        TextView timePlayedTextView = findViewById(R.id.SnakeTimePlayedTextView);
        TextView totalGamesTextView = findViewById(R.id.SnakeGamesPlayedTextView);
        TextView totalFoodTextView = findViewById(R.id.SnakeTotalFoodEatenTextView);
        TextView averageFoodTextView = findViewById(R.id.SnakeAverageFoodPerGameTextView);
        TextView highScoreTextView = findViewById(R.id.SnakeHighScoreTextView);
        TextView wallCrashesTextView = findViewById(R.id.SnakeWallCrashesTextView);
        TextView selfCrashesTextView = findViewById(R.id.SnakeSelfCrashesTextView);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.snake_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        long totalGamesPlayed = prefs.getLong(getString(R.string.snake_stat_games_played), 0L);
        totalGamesTextView.setText(Long.toString(totalGamesPlayed));

        // Food eaten is read from the total-scores key.
        long totalFoodEaten = prefs.getLong(getString(R.string.snake_stat_total_scores), 0L);
        totalFoodTextView.setText(Long.toString(totalFoodEaten));

        if (totalGamesPlayed > 0)
        {
            // For example, 30 food over 8 games gives 3.75.
            double averageFood = (double) totalFoodEaten / (double) totalGamesPlayed;
            averageFoodTextView.setText(String.format("%02.2f", averageFood));
        }
        else
        {
            averageFoodTextView.setText("--");
        }

        long highScore = prefs.getLong(getString(R.string.snake_stat_high_score), 0L);
        highScoreTextView.setText(Long.toString(highScore));

        // Crashes are shown only as a share of games played, not as a count: 3 wall crashes in 12
        // games give 25.00%.
        long wallCrashes = prefs.getLong(getString(R.string.snake_stat_wall_crashes), 0L);
        if (totalGamesPlayed > 0)
        {
            double crashesPercentage = 100.0 * wallCrashes / totalGamesPlayed;
            wallCrashesTextView.setText(String.format("%02.2f%%", crashesPercentage));
        }
        else
        {
            wallCrashesTextView.setText("--");
        }

        // Self crashes use the same formula and the same zero-games check as wall crashes.
        long selfCrashes = prefs.getLong(getString(R.string.snake_stat_self_crashes), 0L);
        if (totalGamesPlayed > 0)
        {
            double crashesPercentage = 100.0 * selfCrashes / totalGamesPlayed;
            selfCrashesTextView.setText(String.format("%02.2f%%", crashesPercentage));
        }
        else
        {
            selfCrashesTextView.setText("--");
        }
    }

    /**
     * Maps a tile exponent to the table row for tile 2 to that power, so 2 gives the 4 row and 11
     * gives the 2048 row. Any exponent outside 2 to 15 returns null.
     */
    private TableRow getTileRow(int tileExponent)
    {
        TableRow result = null;
        switch (tileExponent)
        {
            case 2:
                result = findViewById(R.id.TFE_Tile4Row);
                break;

            case 3:
                result = findViewById(R.id.TFE_Tile8Row);
                break;

            case 4:
                result = findViewById(R.id.TFE_Tile16Row);
                break;

            case 5:
                result = findViewById(R.id.TFE_Tile32Row);
                break;

            case 6:
                result = findViewById(R.id.TFE_Tile64Row);
                break;

            case 7:
                result = findViewById(R.id.TFE_Tile128Row);
                break;

            case 8:
                result = findViewById(R.id.TFE_Tile256Row);
                break;

            case 9:
                result = findViewById(R.id.TFE_Tile512Row);
                break;

            case 10:
                result = findViewById(R.id.TFE_Tile1024Row);
                break;

            case 11:
                result = findViewById(R.id.TFE_Tile2048Row);
                break;

            case 12:
                result = findViewById(R.id.TFE_Tile4096Row);
                break;

            case 13:
                result = findViewById(R.id.TFE_Tile8192Row);
                break;

            case 14:
                result = findViewById(R.id.TFE_Tile16384Row);
                break;

            case 15:
                result = findViewById(R.id.TFE_Tile32768Row);
                break;
        }

        return result;
    }

    /**
     * Uses the same exponent-to-tile mapping as getTileRow but returns the count's text view;
     * outside 2 to 15 it returns null.
     */
    private TextView getTileTextView(int tileExponent)
    {
        TextView result = null;
        switch (tileExponent)
        {
            case 2:
                result = findViewById(R.id.TFETile4TextView);
                break;

            case 3:
                result = findViewById(R.id.TFETile8TextView);
                break;

            case 4:
                result = findViewById(R.id.TFETile16TextView);
                break;

            case 5:
                result = findViewById(R.id.TFETile32TextView);
                break;

            case 6:
                result = findViewById(R.id.TFETile64TextView);
                break;

            case 7:
                result = findViewById(R.id.TFETile128TextView);
                break;

            case 8:
                result = findViewById(R.id.TFETile256TextView);
                break;

            case 9:
                result = findViewById(R.id.TFETile512TextView);
                break;

            case 10:
                result = findViewById(R.id.TFETile1024TextView);
                break;

            case 11:
                result = findViewById(R.id.TFETile2048TextView);
                break;

            case 12:
                result = findViewById(R.id.TFETile4096TextView);
                break;

            case 13:
                result = findViewById(R.id.TFETile8192TextView);
                break;

            case 14:
                result = findViewById(R.id.TFETile16384TextView);
                break;

            case 15:
                result = findViewById(R.id.TFETile32768TextView);
                break;
        }

        return result;
    }

    private void showTfeStats()
    {
        // All 2048 stats, including the per-tile merge counts, come from this one file.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.tfe_preference_file_key), Context.MODE_PRIVATE);
        TextView timePlayedTextView = findViewById(R.id.TFETimePlayedTextView);

        long totalTimePlayedMillis = prefs.getLong(getString(R.string.tfe_stat_time_played_millis), 0L);
        long minutes = (totalTimePlayedMillis / (1000 * 60)) % 60;
        long hours = totalTimePlayedMillis / (1000 * 60 * 60);
        timePlayedTextView.setText(String.format("%d hours %02d mins", hours, minutes));

        TextView totalGamesTextView = findViewById(R.id.TFEGamesPlayedTextView);
        long totalGamesPlayed = prefs.getLong(getString(R.string.tfe_stat_games_finished), 0L);
        totalGamesTextView.setText(Long.toString(totalGamesPlayed));

        TextView totalMovesTextView = findViewById(R.id.TFETotalMovesTextView);
        long totalMovesMade = prefs.getLong(getString(R.string.tfe_stat_total_moves), 0L);
        totalMovesTextView.setText(Long.toString(totalMovesMade));

        TextView averageMovesTextView = findViewById(R.id.TFEAverageMovesPerGameTextView);
        // Average moves per finished game: 500 moves over 4 games gives 125.00.
        if (totalGamesPlayed > 0)
        {
            double averageMoves = (double) totalMovesMade / (double) totalGamesPlayed;
            averageMovesTextView.setText(String.format("%02.2f", averageMoves));
        }
        else
        {
            averageMovesTextView.setText("--");
        }

        // The list is indexed by tile exponent, so index i holds the merge count for tile 2 to the
        // power i; the loop starts at 2, the 4 tile.
        ArrayList<Long> totalMergesPerTile = TFEActivity.loadMergeCounts(prefs);
        for (int i = 2; i <= 15; ++i)
        {
            TableRow row = getTileRow(i);
            if (row != null)
            {
                // Index i exists only when size is greater than i: with 12 entries, rows for
                // exponents 2 to 11 are shown and rows for 12 to 15 are hidden.
                if (totalMergesPerTile.size() > i)
                {
                    row.setVisibility(View.VISIBLE);
                }
                else
                {
                    row.setVisibility(View.GONE);
                    // A hidden row skips its text view, so no count is written for it.
                    continue;
                }
            }

            TextView entry = getTileTextView(i);
            // With a short list this is reached only when the row lookup returned null, which is
            // the one case that writes the 0 fallback.
            if (entry != null)
            {
                if (totalMergesPerTile.size() > i)
                {
                    entry.setText(Long.toString(totalMergesPerTile.get(i)));
                }
                else
                {
                    entry.setText("0");
                }
            }
        }
    }
}
