package results;

import java.util.Map;
import java.util.Set;

import models.MSEntitlement;
import models.MSProductInfo;

/** Receives the billing service's results; Activities and Fragments observing the service implement it. */
public interface MSBillingResultListener {
    /** True when the service should refresh entitlements each time the owner resumes. */
    boolean shouldUpdateOnResume();

    void onPurchaseFinished(MSBillingResult result);

    /** verifiedLocallyReason is non-null only when the on-device fallback decided. */
    void onReceivedEntitlements(MSEntitlementsResult result, Set<MSEntitlement> entitlements, String verifiedLocallyReason);

    void onReceivedProductInfo(MSProductInfoResult result, Map<String, MSProductInfo> productInfo);

    void onInAppMessageResult(MSInAppMessageResult result);
}
