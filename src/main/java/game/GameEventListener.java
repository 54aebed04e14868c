package game;

/**
 * Events of the flappy game page, one per GameJsBridge method, delivered on the main thread.
 */
public interface GameEventListener {

    void onGameLoaded();

    void onGameStart();

    void onJump();

    void onDodge();

    /** The bird hit something (the page's thud). */
    void onCollision();

    void onGameOver();

    void playJumpSound();

    void onWebGlVersion(int majorVersion);

    void onWebGlUnsupported();
}
