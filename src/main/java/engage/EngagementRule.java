package engage;

/** A condition an engagement must meet before its prompt is shown. */
public interface EngagementRule {
    /**
     * @param promptCount times the prompt of this engagement was shown before
     * @param lastPromptMillis when it was last shown (0: never)
     * @param nowMillis the current time
     */
    boolean isMet(long promptCount, long lastPromptMillis, long nowMillis);
}
