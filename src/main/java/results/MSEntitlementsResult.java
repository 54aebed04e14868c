/*
 * Immutable entitlement-query outcome; unlike the billing and product results it has a
 * VERIFICATION_FAILED status, and toString prints status, error code, then message.
 */
package results;

/** Outcome of an entitlement (owned subscriptions) query. */
public class MSEntitlementsResult {
    public enum Status { OK, FAILED, VERIFICATION_FAILED, DEVELOPER_ERROR, UNKNOWN_RESULT }

    public final Status status;
    public final String message;
    public final String errorCode;

    public MSEntitlementsResult(Status status, String message, String errorCode) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return status + " " + errorCode + " " + message;
    }
}
