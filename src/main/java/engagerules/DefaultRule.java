package engagerules;

import engage.EngagementRule;

/** Always met: the base rule every engagement starts from. */
public class DefaultRule implements EngagementRule {
    @Override
    public boolean isMet(long promptCount, long lastPromptMillis, long nowMillis) {
        return true;
    }
}
