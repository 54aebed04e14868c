package engage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * A prompt shown to the user when its rules are met. How often and when it was last shown is kept
 * per engagement id in the app's preferences.
 */
public abstract class Engagement {
    private static final String PREFERENCES = "engage_preferences";

    protected final String id;
    protected final Activity host;

    /** The flag (its caller passes false) changes nothing here. */
    protected Engagement(String id, Activity host, boolean flag) {
        this.id = id;
        this.host = host;
    }

    public EngagementBuilder setRules(EngagementRule... rules) {
        return new EngagementBuilder(this, rules);
    }

    /** Shows the prompt and reports whether the user took it up. */
    protected abstract void showPrompt(PromptListener listener);

    public interface PromptListener {
        void onPromptClosed(boolean engaged);
    }

    /**
     * Counts the rules met; when all are, records the prompt and shows it, then reports. The score
     * is the number of rules met.
     */
    void start(EngagementRule[] rules, String findings, EngagementBuilder.EngagementCallback callback) {
        SharedPreferences preferences = host.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long promptCount = preferences.getLong(id + ".count", 0);
        long lastPromptMillis = preferences.getLong(id + ".last", 0);
        long now = System.currentTimeMillis();
        int score = 0;
        for (EngagementRule rule : rules) {
            if (rule.isMet(promptCount, lastPromptMillis, now)) {
                score++;
            }
        }
        final int eligibilityScore = score;
        if (score < rules.length) {
            callback.onEngagementResult(id, false, false, eligibilityScore, findings);
            return;
        }
        preferences.edit().putLong(id + ".count", promptCount + 1).putLong(id + ".last", now).apply();
        showPrompt(engaged -> callback.onEngagementResult(id, true, engaged, eligibilityScore, findings));
    }
}
