package events;

/** The 2048 score strip's "New game" button, through NewGameInterface. */
public interface NewGameHandler {
    void onNewGamePressed();
}
