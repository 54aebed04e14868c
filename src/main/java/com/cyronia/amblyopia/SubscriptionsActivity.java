/*
 * Lets the user buy, re-subscribe to or manage a single recurring subscription through the billing
 * service singleton, which is added as an observer of this activity's lifecycle. Each resume
 * resets the screen to a disabled "verifying" button and a plain description, and the billing
 * callbacks then build it back up. An entitlement result either marks a product as owned and turns
 * the description into a manage link, or starts a product query that fills in the price and
 * enables the button. A purchase shows the wait panel until onPurchaseFinished resets the button
 * and re-queries entitlements, and every callback reports its outcome to the analytics logger.
 */
package com.cyronia.amblyopia;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;

import app.billing.BillingSkus;
import models.MSEntitlement;
import models.MSProductInfo;
import results.MSInAppMessageResult;
import results.MSBillingResultListener;
import results.MSProductInfoResult;
import results.MSBillingResult;
import results.MSEntitlementsResult;
import com.cyronia.mslibraries.msbilling.core.MSBillingService;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import java.util.Map;
import java.util.Set;

import logging.AnalyticsLogger;
import utils.BrowserUtils;
import util.Assertions;
import util.UserTypeTracker;

/**
 * Screen for the monthly subscription. Billing results arrive through the MSBillingResultListener
 * callbacks, which switch between the four panels.
 */
public class SubscriptionsActivity extends AppCompatActivity
        implements MSBillingResultListener {

    // Legal links
    TextView privacyPolicyView;
    TextView tosView;

    // Products
    TextView productLabelView;
    TextView productDescView;
    Button buyButton;

    /**
     * The clicked view's tag carries the SKU set in onReceivedEntitlements, and that SKU picks the
     * manage subscriptions URL.
     */
    View.OnClickListener manageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            // The tag is null until an owned subscription is found, because onResume clears the
            // tag and removes this listener together.
            String sku = (String) view.getTag();
            BrowserUtils.openUrl(context, BillingSkus.getManageSubscriptionsUrl(context, sku));
        }
    };

    // Managed products
    MSEntitlement ownedProduct = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        // Legal links
        privacyPolicyView = findViewById(R.id.subscriptions_privacy_policy);
        // Both legal links open a URL from string resources through the browser helper, using the
        // clicked view's context.
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String url = getString(R.string.privacy_policy_url);
                BrowserUtils.openUrl(context, url);
            }
        });
        tosView = findViewById(R.id.subscriptions_tos);
        tosView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String url = getString(R.string.terms_of_service_url);
                BrowserUtils.openUrl(context, url);
            }
        });

        // Products
        productLabelView = findViewById(R.id.purchase_1month_label_textview);
        productDescView = findViewById(R.id.purchase_1month_desc_textview);
        buyButton = findViewById(R.id.purchase_1month_buy_button);

        // Billing
        getLifecycle().addObserver(MSBillingService.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Products
        showMainScreen();
        // The button stays disabled and shows the verifying text until an entitlement or product
        // result decides what it may do.
        buyButton.setEnabled(false);
        buyButton.setText(getString(R.string.purchase_verifying));

        // Managed products
        productDescView.setText(getString(R.string.purchase_1month_desc));
        // Clearing the tag, the listener and ownedProduct together keeps ownership from an earlier
        // visit from carrying into this one; onReceivedEntitlements sets all three again if a
        // subscription is still owned.
        productDescView.setTag(null);
        productDescView.setOnClickListener(null);
        ownedProduct = null;
    }

    @Override
    public boolean shouldUpdateOnResume() {
        return true;
    }

    /**
     * Each of the four show methods makes exactly one panel visible and hides the other three; the
     * two error panels format the error code into their message string.
     */
    private void showBillingUnavailable(String errorCode) {
        findViewById(R.id.subscriptions_mainscreen).setVisibility(View.GONE);
        findViewById(R.id.subscriptions_waitscreen).setVisibility(View.GONE);
        TextView billingOutView = findViewById(R.id.subscriptions_billingunavailable);
        billingOutView.setText(String.format(getString(R.string.billing_unavailable), errorCode));
        billingOutView.setVisibility(View.VISIBLE);
        findViewById(R.id.connection_errorscreen).setVisibility(View.GONE);
    }

    private void showConnectionError(String errorCode) {
        findViewById(R.id.subscriptions_mainscreen).setVisibility(View.GONE);
        findViewById(R.id.subscriptions_waitscreen).setVisibility(View.GONE);
        findViewById(R.id.subscriptions_billingunavailable).setVisibility(View.GONE);
        TextView connectionView = findViewById(R.id.connection_errorscreen);
        connectionView.setText(String.format(getString(R.string.check_internet_connection), errorCode));
        connectionView.setVisibility(View.VISIBLE);
    }

    private void showMainScreen() {
        findViewById(R.id.subscriptions_mainscreen).setVisibility(View.VISIBLE);
        findViewById(R.id.subscriptions_waitscreen).setVisibility(View.GONE);
        findViewById(R.id.subscriptions_billingunavailable).setVisibility(View.GONE);
        findViewById(R.id.connection_errorscreen).setVisibility(View.GONE);
    }

    private void showWaitScreen() {
        findViewById(R.id.subscriptions_mainscreen).setVisibility(View.GONE);
        findViewById(R.id.subscriptions_waitscreen).setVisibility(View.VISIBLE);
        findViewById(R.id.subscriptions_billingunavailable).setVisibility(View.GONE);
        findViewById(R.id.connection_errorscreen).setVisibility(View.GONE);
    }

    // Called when the user clicks the buy button: buys the monthly subscription,
    // or the already owned one again if there is one
    public void OnBuyClicked(View theButton) {
        // When the service is not ready, only the toast appears: no panel changes and the button
        // keeps its current state.
        if (!MSBillingService.getInstance().isReady()) {
            Toast.makeText(this,
                    R.string.toast_subscriptions_not_supported,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the buy button is handled; a call with any other view does nothing.
        if (theButton == buyButton) {
            // This SKU literal must match the key looked up in onReceivedProductInfo.
            final String sku = "production.subscription.v2.1month.0999";
            showWaitScreen();
            // In onReceivedEntitlements an owned product leaves the button enabled only when
            // autoRenewing is false, so from there this branch relaunches the purchase for the
            // owned SKU rather than the literal.
            if (ownedProduct == null) {
                MSBillingService.getInstance().launchPurchaseFlow(this, this, sku);
            } else {
                MSBillingService.getInstance().launchPurchaseFlow(this, this, ownedProduct.sku);
            }
        }
    }

    @Override
    public void onReceivedEntitlements(MSEntitlementsResult queryResult, Set<MSEntitlement> ownedPurchases, String checksum) {
        MSEntitlementsResult.Status resultCode = queryResult.status;
        // Only OK counts as a valid connection; FAILED and VERIFICATION_FAILED show the connection
        // error with the code, and any other status shows billing unavailable.
        boolean hasValidConnection = (resultCode == MSEntitlementsResult.Status.OK);
        if (hasValidConnection) {
            // The result drives both the buy flow and the choice between new-subscription and
            // resubscribe logging in onPurchaseFinished, and a null result marks the user as not
            // subscribed.
            ownedProduct = BillingSkus.findFirstSubscription(ownedPurchases);
            boolean isOwned = (ownedProduct != null);
            UserTypeTracker.setSubscribed(isOwned);
            if (isOwned) {
                // buying button
                if (ownedProduct.autoRenewing == null) {
                    buyButton.setEnabled(false);
                    buyButton.setText(getString(R.string.purchase_active));
                } else if (ownedProduct.autoRenewing) {
                    // auto renew
                    buyButton.setEnabled(false);
                    buyButton.setText(getString(R.string.purchase_active));
                } else {
                    buyButton.setEnabled(true);
                    buyButton.setText(getString(R.string.purchase_resubscribe));
                }
                // manage link
                String managePurchaseText = getString(R.string.manage_subscriptions);
                // The manage string is rendered as HTML in legacy mode, and clicks go to
                // manageClickListener with the owned SKU stored in the view's tag.
                productDescView.setText(HtmlCompat.fromHtml(managePurchaseText, HtmlCompat.FROM_HTML_MODE_LEGACY));

                productDescView.setTag(ownedProduct.sku);
                productDescView.setOnClickListener(manageClickListener);
            } else {
                buyButton.setEnabled(false);
                buyButton.setText(getString(R.string.purchase_verifying));
                // With no subscription the button stays disabled until product info arrives in
                // onReceivedProductInfo.
                MSBillingService.getInstance().querySkus(this, BillingSkus.getBasicSkus());
            }
            // The main panel is shown even while the product query is still pending, with the
            // verifying button visible.
            showMainScreen();
        } else if (resultCode == MSEntitlementsResult.Status.FAILED || resultCode == MSEntitlementsResult.Status.VERIFICATION_FAILED) {
            showConnectionError(queryResult.errorCode);
        } else {
            showBillingUnavailable(queryResult.errorCode);
        }

        // log the query result
        AnalyticsLogger.logEntitlementQuery(hasValidConnection
                        ? AnalyticsLogger.resultSuccess : AnalyticsLogger.resultFailed,
                queryResult.message);

        // don't report empty lists of purchases
        if (ownedPurchases == null || ownedPurchases.isEmpty()) return;
        // With OK, a null checksum is logged as remote verification success and a non-null one as
        // local success with the checksum; VERIFICATION_FAILED logs its message, and other
        // statuses log nothing.
        MSEntitlementsResult.Status code = queryResult.status;
        if (code == MSEntitlementsResult.Status.OK) {
            if (checksum == null) {
                AnalyticsLogger.logRemoteVerificationSuccess();
            } else {
                AnalyticsLogger.logLocalVerificationSuccess(checksum);
            }
        } else if (code == MSEntitlementsResult.Status.VERIFICATION_FAILED) {
            AnalyticsLogger.logRemoteVerificationFailed(queryResult.message);
        }
    }

    @Override
    public void onReceivedProductInfo(MSProductInfoResult productResult, Map<String, MSProductInfo> skuDetails) {
        // The buy button is enabled only once the monthly product info has arrived.
        boolean result = (productResult.status == MSProductInfoResult.Status.OK && skuDetails != null && skuDetails.containsKey("production.subscription.v2.1month.0999"));
        buyButton.setEnabled(result);
        if (result) {
            // Set the product price
            Assertions.assertWithMessage("Products.size should be 1 but is " + skuDetails.size(), skuDetails.size() == 1);
            Assertions.assertWithMessage("OnReceivedProductInfo but user is already subscribed", !MSCachedSubscription.getInstance().isSubscribed());
            MSProductInfo monthlyProduct = skuDetails.get("production.subscription.v2.1month.0999");
            // The label is the product's price string followed by a fixed English " / month", not
            // a string resource.
            buyButton.setText(monthlyProduct.price + " / " + "month");

            showMainScreen();
        } else {
            // Any failure here, including an OK status without the monthly key, shows billing
            // unavailable with the result's error code rather than the connection error.
            showBillingUnavailable(productResult.errorCode);
        }

        AnalyticsLogger.logProductQuery((result
                ? AnalyticsLogger.resultSuccess
                : AnalyticsLogger.resultFailed) + ": " + productResult.toString());
    }

    @Override
    public void onPurchaseFinished(MSBillingResult paymentResult) {
        boolean ok = (paymentResult.status == MSBillingResult.Status.OK);
        // The button is reset to verifying whatever the outcome, and entitlements are re-queried
        // only while resumed; if the activity is paused, the reset in onResume applies when the
        // user returns.
        buyButton.setEnabled(false);
        buyButton.setText(getString(R.string.purchase_verifying));
        showMainScreen();
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            MSBillingService.getInstance().updateEntitlements(this);
        }

        if (!ok) {
            // PURCHASE_NOT_COMPLETED shows no toast; the other named failures get their own
            // message, and any remaining status gets a generic one.
            switch (paymentResult.status) {
                case PURCHASE_NOT_COMPLETED:
                    break;
                case ITEM_ALREADY_OWNED:
                    Toast.makeText(this,
                            R.string.toast_item_already_owned,
                            Toast.LENGTH_LONG).show();
                    break;
                case UNKNOWN_SKU:
                    Toast.makeText(this,
                            R.string.toast_unknown_sku,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this,
                            R.string.toast_error_launching_purchase_flow,
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
        // ownedProduct as it stands when the result arrives picks the log: null logs a new
        // subscription and a set value logs a resubscribe, each tagged success or failed with the
        // result appended.
        if (ownedProduct == null) {
            AnalyticsLogger.logNewSubscription((ok
                    ? AnalyticsLogger.resultSuccess
                    : AnalyticsLogger.resultFailed)
                    + ": " + paymentResult);
        } else {
            AnalyticsLogger.logResubscribe((ok
                    ? AnalyticsLogger.resultSuccess
                    : AnalyticsLogger.resultFailed)
                    + ": " + paymentResult);
        }
    }

    /**
     * In-app message results do not change this screen.
     */
    @Override
    public void onInAppMessageResult(MSInAppMessageResult ackNackResult) {

    }
}
