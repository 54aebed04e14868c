package engagerules;

import engage.EngagementRule;

/** Met when the prompt was never shown or at least minIntervalMillis ago. */
public class IntervalRule implements EngagementRule {
    private final long minIntervalMillis;

    public IntervalRule(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    @Override
    public boolean isMet(long promptCount, long lastPromptMillis, long nowMillis) {
        return lastPromptMillis == 0 || nowMillis - lastPromptMillis >= minIntervalMillis;
    }
}
