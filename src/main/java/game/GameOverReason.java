package game;

/**
 * Why a snake game ended: moving into the wall ring or into the snake's own body.
 */
public enum GameOverReason {
    GOR_WALLCRASH,
    GOR_SELFCRASH
}
