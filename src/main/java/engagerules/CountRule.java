package engagerules;

import engage.EngagementRule;

/** Met while the prompt was shown fewer than maxCount times. */
public class CountRule implements EngagementRule {
    private final long maxCount;

    public CountRule(long maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public boolean isMet(long promptCount, long lastPromptMillis, long nowMillis) {
        return promptCount < maxCount;
    }
}
