/*
 * Chains setters after Engagement.setRules; start then hands the rules, the findings string and
 * the callback to Engagement.start, which checks the rules and reports through the callback.
 */
package engage;

import java.util.LinkedHashMap;

/** Collects the parameters and callback of an engagement, then starts it. */
public class EngagementBuilder {

    public interface EngagementCallback {
        void onEngagementResult(String id, boolean isEligible, boolean engaged,
                                int eligibilityScore, String findings);
    }

    private final Engagement engagement;
    private final EngagementRule[] rules;
    private LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
    /**
     * Must be set before start: Engagement.start calls it on each path, eligible or not.
     */
    private EngagementCallback callback;

    EngagementBuilder(Engagement engagement, EngagementRule[] rules) {
        this.engagement = engagement;
        this.rules = rules;
    }

    /** The findings reported with the result, as "{key=value, …}". */
    public EngagementBuilder setParameters(LinkedHashMap<String, String> parameters) {
        this.parameters = parameters;
        return this;
    }

    public EngagementBuilder setCallback(EngagementCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        // Each call checks the rules afresh; with no parameters set, the findings are "{}".
        engagement.start(rules, parameters.toString(), callback);
    }
}
