package game;

/**
 * Snake game events, called by SnakeView on the main thread (its MoveHandler runs on the main
 * looper). onGameOver comes after the view has switched to mode 3.
 */
public interface GameCallback {
    void onScoreChanged(long score);

    void onGameReset();

    void onGameOver(long score, GameOverReason reason);
}
