/*
 * Turns BillingClient response codes into text: responseCodeToString gives a constant's name, and
 * buildErrorCode gives a short code for the user.
 */
package helpers;

import com.android.billingclient.api.BillingClient;

/** Names and short codes for billing library response codes. */
public final class MSBillingUtils {
    private MSBillingUtils() {}

    public static String responseCodeToString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            // Codes not listed keep their number, e.g. 42 gives "UNKNOWN_RESPONSE_CODE(42)", so
            // new codes still show up readably.
            default: return "UNKNOWN_RESPONSE_CODE(" + responseCode + ")";
        }
    }

    /** Short code shown to the user, e.g. "GP_QPA_3". */
    public static String buildErrorCode(String prefix, int responseCode) {
        // Plain concatenation with no separator: prefix "GP_QPA_" and code 3 give "GP_QPA_3", so
        // the prefix must carry its own underscore; a negative code keeps its minus sign, e.g.
        // "GP_QPA_-1".
        return prefix + responseCode;
    }
}
