package com.cyronia.amblyopia.breakout;

import android.content.Context;

import com.cyronia.amblyopia.R;

/** The brick layouts of the levels, read from {@code R.array.breakout_levels}. */
public final class LevelConfigs {

    private LevelConfigs() {}

    public static ConfigHandle load(Context context) {
        String[] levels = context.getResources().getStringArray(R.array.breakout_levels);
        String[][] patterns = new String[levels.length][];
        for (int i = 0; i < levels.length; i++) {
            patterns[i] = levels[i].split("/");
        }
        return new ConfigHandle(patterns);
    }

    /** The loaded level definitions: one brick pattern per level. */
    public static final class ConfigHandle {
        private final String[][] patterns;

        ConfigHandle(String[][] patterns) {
            this.patterns = patterns;
        }

        /**
         * Whether a brick stands at (row, col) on the 1-based level. The level's pattern repeats
         * over the grid; after the last level the first comes again.
         */
        boolean hasBrick(int level, int row, int col) {
            String[] pattern = patterns[(level - 1) % patterns.length];
            String line = pattern[row % pattern.length];
            return line.charAt(col % line.length()) == '#';
        }
    }
}
