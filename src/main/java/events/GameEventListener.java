package events;

/** What the 2048 board page reports, through GameScoreInterface. */
public interface GameEventListener {
    void updateScore(int score, int best, int moves);

    void onGameFinished(int moves);

    /** mergeCounts[k] = merges in this move that made the tile 2^k. */
    void onMove(int[] mergeCounts);
}
