package results;

/** Outcome of showing the store's in-app messages. */
public class MSInAppMessageResult {
    public enum Type { NO_ACTION_NEEDED, SUBSCRIPTION_STATUS_UPDATED }

    public final Type type;

    public MSInAppMessageResult(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
