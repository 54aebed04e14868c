package game;

/**
 * Events of the block stacker pages, delivered on the main thread by BlockStackerJsBridge.
 */
public interface BlockStackerGameCallback {

    void onGameLoaded();

    default void onGameOver(int score) {
    }

    /** lineCount rows were cleared by the piece that just landed. */
    default void onLinesCleared(int lineCount) {
    }
}
