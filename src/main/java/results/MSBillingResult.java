/*
 * Immutable purchase-flow outcome of status, message and error code; toString joins them as
 * status, code, message with spaces, so a missing field prints as "null".
 */
package results;

/** Outcome of a purchase flow. */
public class MSBillingResult {
    public enum Status { OK, FAILED, PURCHASE_NOT_COMPLETED, UNKNOWN_SKU, DEVELOPER_ERROR, ITEM_ALREADY_OWNED, UNKNOWN_RESULT }

    public final Status status;
    public final String message;
    public final String errorCode;

    public MSBillingResult(Status status, String message, String errorCode) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return status + " " + errorCode + " " + message;
    }
}
