package helpers;

/** Names and short codes for billing library response codes. */
public final class MSBillingUtils {
    private MSBillingUtils() {}

    public static String responseCodeToString(int responseCode) {
        switch (responseCode) {
            case -3: return "SERVICE_TIMEOUT";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -1: return "SERVICE_DISCONNECTED";
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            default: return "UNKNOWN_RESPONSE_CODE(" + responseCode + ")";
        }
    }

    /** Short code shown to the user, e.g. "GP_QPA_3". */
    public static String buildErrorCode(String prefix, int responseCode) {
        return prefix + responseCode;
    }
}
