/*
 * Holds the app's subscription SKU lists and starts the Google Play billing wrapper with them.
 * getProductIds is the master list, used both to initialize billing and to pick a matching
 * entitlement.
 */
package app.billing;

import android.app.Application;
import android.content.Context;

import com.cyronia.amblyopia.R;
import com.cyronia.mslibraries.msbilling.gpbilling.MSGpBillingService;

import models.MSEntitlement;

import java.util.HashSet;
import java.util.Set;

public final class BillingSkus {

    /**
     * Returns a fresh mutable set on each call, so callers may change it without affecting others.
     */
    public static Set<String> getProductIds() {
        Set<String> skus = new HashSet<>();
        skus.add("production.subscription.v2.1month.0999");
        skus.add("production.subscription.1month.0999");
        return skus;
    }

	public static String getManageSubscriptionsUrl(Context context, String subscriptionId){
		// The resource string must take the subscription id first and the package name second,
		// matching the format arguments.
		return String.format(context.getString(R.string.manage_subscriptions_url), subscriptionId, context.getPackageName());
    }

    public static Set<String> getBasicSkus() {
        Set<String> skus = new HashSet<>();
        skus.add("production.subscription.v2.1month.0999");
        return skus;
    }

    /**
     * Goes through product ids in HashSet iteration order, not insertion order, so if a user holds
     * both SKUs, which one is returned depends on hashing. It returns null for a null set, an
     * empty set or no match.
     */
    public static MSEntitlement findFirstSubscription(Set<MSEntitlement> subscriptions) {
		if (subscriptions == null) return null;

        Set<String> productIds = BillingSkus.getProductIds();
        for(String productId : productIds) {
            for (MSEntitlement sub : subscriptions) {
                if (sub.sku.equals(productId)) return sub;
            }
        }
        return null;
    }

    public static final void initBilling(Application application, boolean debuggable){
        // The key provider is supplied only in debuggable builds. Otherwise null is passed.
        MSGpBillingService.initialize(application, debuggable, getProductIds(), debuggable? new AesStringProvider() : null);
    }
}
