package overlay;

/**
 * Told when the user taps the bar overlay the web view screen lays over its pages.
 */
public interface OverlayListener
{
    void onOverlayClicked();
}
