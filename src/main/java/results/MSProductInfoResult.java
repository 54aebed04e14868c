/*
 * Immutable product-query outcome; toString prints status, error code and message in that order,
 * so a result with only an OK status reads "OK null null".
 */
package results;

/** Outcome of a product (price) query. */
public class MSProductInfoResult {
    public enum Status { OK, FAILED, DEVELOPER_ERROR, UNKNOWN_RESULT }

    public final Status status;
    public final String message;
    public final String errorCode;

    public MSProductInfoResult(Status status, String message, String errorCode) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return status + " " + errorCode + " " + message;
    }
}
