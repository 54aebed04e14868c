/*
 * Bridges the app's subscription billing API to the Google Play BillingClient and turns each Play
 * response code into the library's own result types for listeners. One BillingClient is created in
 * the private constructor behind initialize() and delivers its callbacks into this object. Each
 * callback is re-posted through MainThreadDispatcher before it touches the listener maps, which
 * the field comments mark main-thread-only. Entitlement and in-app message requests made before
 * setup completes are queued and replayed by handleBillingSetupFinished, while querySkus and
 * launchPurchaseFlow fail at once. Asynchronous replies are delivered only if their listener is
 * still a key in resultListeners, so unregistering a listener silences its pending replies.
 */
package com.cyronia.mslibraries.msbilling.gpbilling;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cyronia.mslibraries.msbilling.core.MSBillingService;
import com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification.PurchaseVerifier;

import models.MSEntitlement;
import models.MSProductInfo;

import results.MSBillingResult;
import results.MSBillingResultListener;
import results.MSEntitlementsResult;
import results.MSInAppMessageResult;
import results.MSProductInfoResult;

import verification.PublicKeyProvider;

import helpers.MSBillingUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import utils.CollectionUtils;
import threading.MainThreadDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Implementation of the MSBillingService abstract class using GooglePlay Billing.
 */
public class MSGpBillingService extends MSBillingService implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Built once in the constructor with this object as purchase and connection listener. Queries,
     * acknowledgements, billing flows and in-app messages all go through it.
     */
    private BillingClient billingClient = null;
    /**
     * Exponent for the reconnect delay in retryConnection. It is raised just before each reconnect
     * attempt and reset to 0 when setup reports OK.
     */
    private int reconnectAttempts = 0;
    /**
     * Used as a weak set of registered listeners: a key disappears once its listener is
     * garbage-collected. Only key presence is checked; the Boolean value is never read in this
     * class.
     */
    private final WeakHashMap<MSBillingResultListener, Boolean> resultListeners = new WeakHashMap<>();   // Only accessed from main thread
    /**
     * Product IDs the app accepts. processEntitlements skips purchases that share none of them and
     * leaves unlisted SKUs out of entitlements.
     */
    private Set<String> skus = null;
    /**
     * Passed to PurchaseVerifier.verify. The constructor demands a non-null value when local
     * verification is allowed.
     */
    private PublicKeyProvider callbacks = null;
    /**
     * updateEntitlements callers queued while the client was not ready. Because they are map keys,
     * a listener queued twice is replayed once.
     */
    private final WeakHashMap<MSBillingResultListener, Boolean> pendingEntitlementListeners = new WeakHashMap<>();   // Only accessed from main thread
    /**
     * restorePurchases callers queued while the client was not ready. WeakReference does not
     * override equals, so repeated calls for the same listener add separate entries, and each
     * entry is replayed.
     */
    private final Set<WeakReference<MSBillingResultListener>> pendingInAppMessageListeners = new HashSet<>();        // Only accessed from main thread

    /**
     * Private so that instances come only from initInstance. super receives the verification flag
     * before the argument check, and the BillingClient is built only when that check passes.
     */
    private MSGpBillingService(Application application, boolean allowLocalVerification, Set<String> inSkus, PublicKeyProvider inCallbacks) {
        super(application, allowLocalVerification);

        this.skus = inSkus;

        this.callbacks = inCallbacks;
        // Rejects local verification with no key provider for PurchaseVerifier. The exception
        // propagates out of initialize before the assignment in initInstance, so no instance is
        // stored.
        if (allowLocalVerification && inCallbacks == null) {
            throw new IllegalArgumentException("MSGpBilling allowLocalVerification, but no callbacks registered");
        }

        // Establish a connection to Google Play.
        this.billingClient = BillingClient.newBuilder(getApplication()).setListener(this).enablePendingPurchases().build();
        // A freshly built client is not connected yet, so startConnection runs here and the setup
        // or disconnect callback follows. startConnection() on this class does nothing.
        if (!this.billingClient.isReady()) {
            logDebug("MSGpBillingService: BillingClient start connection");
            this.billingClient.startConnection(this);
        }
    }

    /**
     * Called when BillingClient initiated a purchase.
     * @param billingResult BillingResult
     * @param purchases Purchase
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List purchases) {
        // Runs in the task posted by onPurchasesUpdated. The purchases list is only counted for
        // logging: nothing here verifies, acknowledges or maps purchases, so entitlements come
        // only from updateEntitlements.
        if (billingResult == null) {
            logError("MSGpBillingService.onPurchasesUpdated: null BillingResult");
            notifyResult(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.onPurchasesUpdated: null BillingResult", "GP_PCU_NBR"));
            return;
        }

        // Every branch below reaches notifyResult once. All registered listeners receive the
        // outcome, not only the one that launched the flow.
        int responseCode = billingResult.getResponseCode();
        logDebug("MSGpBillingService.onPurchasesUpdated: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
        // The error code combines the GP_PCU_ prefix with the Play response code, so every branch
        // reports which callback and which response produced it.
        String errorCode = MSBillingUtils.buildErrorCode("GP_PCU_", responseCode);
        switch (responseCode) {
            // OK is reported even when purchases is null; listeners learn only that the flow
            // succeeded.
            case 0:
                // OK
                if (purchases == null) {
                    logDebug("MSGpBillingService.onPurchasesUpdated: Success, but got null purchases. You should UpdateEntitlements to handle this.");
                } else {
                    logDebug("MSGpBillingService.onPurchasesUpdated: Success, " + purchases.size() + " purchases");
                }

                notifyResult(new MSBillingResult(MSBillingResult.Status.OK, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            // Code 1 maps to PURCHASE_NOT_COMPLETED, the status launchPurchaseFlow documents for a
            // cancelled purchase intent.
            case 1:
                notifyResult(new MSBillingResult(MSBillingResult.Status.PURCHASE_NOT_COMPLETED, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 2: // NETWORK_ERROR
            case 3: // BILLING_UNAVAILABLE
            case 8:  // ITEM_NOT_OWNED
                notifyResult(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            // An unavailable item is reported as UNKNOWN_SKU, the same status
            // handleSkuDetailsForPurchase and startBillingFlow give this code.
            case 4: // ITEM_UNAVAILABLE
                notifyResult(new MSBillingResult(MSBillingResult.Status.UNKNOWN_SKU, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            // Connection-level failures give FAILED here. Reconnecting is left to
            // onBillingServiceDisconnected and retryConnection, not to this handler.
            case -1: // SERVICE_DISCONNECTED
            case -2: // FEATURE_NOT_SUPPORTED
            case -3: // SERVICE_TIMEOUT
                notifyResult(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 5: // DEVELOPER_ERROR
                // Invalid arguments provided to the API or the application is not set up correctly for billing.
                logError("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                // DEVELOPER_ERROR is passed on as its own status instead of FAILED, so callers can
                // tell configuration problems from transient ones.
                notifyResult(new MSBillingResult(MSBillingResult.Status.DEVELOPER_ERROR, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 6: // ERROR
                // Reported as a likely payment issue
                notifyResult(new MSBillingResult(MSBillingResult.Status.PURCHASE_NOT_COMPLETED, "MSGpBillingService.onPurchasesUpdated: Likely a payment issue " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            // Code 7 keeps its own ITEM_ALREADY_OWNED status here, whereas the SKU-details step of
            // a purchase folds it into FAILED.
            case 7: // ITEM_ALREADY_OWNED
                notifyResult(new MSBillingResult(MSBillingResult.Status.ITEM_ALREADY_OWNED, "MSGpBillingService.onPurchasesUpdated: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            default:
                // Should never happen
                notifyResult(new MSBillingResult(MSBillingResult.Status.UNKNOWN_RESULT, "MSGpBillingService.onPurchasesUpdated:  Unknown ResponseCode " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;
        }
    }

    /**
     * Acknowledge a purchase unless it is already acknowledged
     * @param purchase Purchase
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Purchases already marked acknowledged are only logged. Repeated entitlement refreshes
        // therefore send no new request for them.
        if (!purchase.isAcknowledged()) {
            logDebug("MSGpBillingService.AcknowledgePurchase: Acknowledging purchase " + purchase);
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // The reply is only logged. A failed acknowledgement is not retried here and no
            // listener hears of it; the next verification pass calls this method again for each
            // verified purchase that is still unacknowledged.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult == null) {
                        logError("onAcknowledgePurchaseResponse: null BillingResult");
                        return;
                    }

                    int responseCode = billingResult.getResponseCode();
                    // Any non-zero code counts as failure and is logged as an error; code 0 is
                    // logged at debug level.
                    if (responseCode != 0) {
                        logError("onAcknowledgePurchaseResponse: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")"); // Not localized
                    } else {
                        logDebug("onAcknowledgePurchaseResponse: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")"); // Not localized
                    }
                }
            });
        } else {
            logDebug("MSGpBillingService.AcknowledgePurchase: Already acknowledged purchase " + purchase);
        }

    }

    /**
     * Notify all registered listeners of the purchase result
     *
     * @param billingResult MSBillingResult
     */
    private void notifyResult(MSBillingResult billingResult){
        // Walks the weak map directly, so listeners already collected are skipped without any
        // cleanup. Calls follow the map's iteration order, not the order of registration.
        for (Map.Entry<MSBillingResultListener, Boolean> entry : resultListeners.entrySet()) {
            MSBillingResultListener listener = entry.getKey();
            listener.onPurchaseFinished(billingResult);
        }
    }


    /**
     * Initialize the static instance of MSBillingService
     *
     * @param application            Application
     * @param allowLocalVerification boolean  allow local purchase verification
     */
    static private void initInstance(Application application, boolean allowLocalVerification, Set<String> skus, PublicKeyProvider callbacks) {
        // Double-checked locking singleton
        if (instance == null) {
            synchronized (MSBillingService.class) {
                if (instance == null) {
                    // Only the first successful call builds the service. Later initialize calls
                    // with other SKUs, another verification flag or another key provider leave the
                    // existing instance unchanged.
                    instance = new MSGpBillingService(application, allowLocalVerification, skus, callbacks);
                }
            }
        }
    }


    /**
     * Process verified purchases and send notification to parent
     *
     * @param listener MSBillingResultListener
     * @param purchases Purchases
     */
    private void processEntitlements(MSBillingResultListener listener, List<Purchase> purchases) {
        // Called from handlePurchasesResponse, which has already checked that the listener is
        // registered. A null list is treated as no purchases and reported as OK with null
        // entitlements, not as a failure.
        if (purchases == null) {
            // No purchases found
            listener.onReceivedEntitlements(new MSEntitlementsResult(MSEntitlementsResult.Status.OK, "Purchases is null.  No entitlements found", null), null, null);
            return;
        }

        // Filter out purchases that don't have the right skus
        // Filter out purchases that are not in PURCHASED state
        List<Purchase> fullyPurchasedPurchases = new ArrayList<>();
        int skippedCount = 0;

        // Each purchase ends up in exactly one place: skipped for unknown SKUs, skipped for a
        // non-PURCHASED state, or added to fullyPurchasedPurchases. The order of that list is
        // later paired with the verifier's result list.
        for (Purchase purchase : purchases) {
            // A purchase whose getSkus() values share nothing with skus is skipped before its state is
            // checked, so it is never verified or acknowledged. Example: of four purchases, one
            // with only foreign SKUs and one PENDING, two go to verification and skippedCount is
            // 2.
            if (CollectionUtils.intersect(skus, purchase.getSkus()).isEmpty()) {
                // This is not an available product.
                logWarning("MSGpBillingService.ProcessEntitlements: Skipping purchase. Purchase does not contain any available Skus (according to app). " + purchase.toString()); // Not localized
                skippedCount++;
                continue;
            }

            // Only state 1 passes. Pending, unspecified and unrecognized states all add to
            // skippedCount and are neither verified nor acknowledged.
            switch (purchase.getPurchaseState()) {
                case 2: // PENDING
                    logDebug("MSGpBillingService.ProcessEntitlements: Skipping purchase. PurchaseState is PENDING. " + purchase.toString()); // Not localized
                    skippedCount++;
                    break;

                case 0: // UNSPECIFIED_STATE
                    logDebug("MSGpBillingService.ProcessEntitlements: Skipping purchase. PurchaseState is UNSPECIFIED_STATE. " + purchase.toString()); // Not localized
                    skippedCount++;
                    break;

                case 1: // PURCHASED
                    fullyPurchasedPurchases.add(purchase);
                    break;

                default:
                    logError("MSGpBillingService.ProcessEntitlements: Skipping purchase. PurchaseState is unknown (" + purchase.getPurchaseState() + "). " + purchase.toString()); // Not localized
                    skippedCount++;
                    break;
            }
        }

        // With nothing left to verify, PurchaseVerifier is not called and the listener gets OK
        // with null entitlements. The message carries skippedCount.
        if (fullyPurchasedPurchases.size() == 0) {
            // No fully purchased purchases remain
            listener.onReceivedEntitlements(new MSEntitlementsResult(MSEntitlementsResult.Status.OK, "No Purchases in PURCHASED state. Skipped " + skippedCount, null), null, null);
            return;
        }

        // Verify all purchases.
        PurchaseVerifier.verify(fullyPurchasedPurchases, callbacks, new PurchaseVerifier.VerificationCallback() {
            // Runs from the task that onResult posts and picks one of four outcomes. Null flags
            // give VERIFICATION_FAILED, and a size mismatch or a null flag gives DEVELOPER_ERROR.
            // Only the last branch builds entitlements, so the three failure cases leave
            // entitlements null.
            private void handleVerificationResult(List<Boolean> inVerifiedPurchases, String inVerifiedLocallyReason, List<Purchase> fullyPurchasedPurchases, MSBillingResultListener listener) {
                logDebug("OnVerificationComplete: VerifiedPurchases (" + inVerifiedPurchases + ") InVerifiedLocallyReason (" + inVerifiedLocallyReason + ")");
                MSEntitlementsResult.Status psStatus = MSEntitlementsResult.Status.FAILED;
                String psStatusMessage;
                String psStatusCode = null;
                Set<MSEntitlement> entitlements = null;

                // A null flag list counts as a failed verification, and no purchase is
                // acknowledged.
                if (inVerifiedPurchases == null) {
                    psStatus = MSEntitlementsResult.Status.VERIFICATION_FAILED;
                    psStatusMessage = "MSGpBillingService.OnVerificationComplete Online purchase verification failed. InVerifiedPurchases is null";
                    logError(psStatusMessage);
                    psStatusCode = "GP_VCM_VF";
                } else if (inVerifiedPurchases.size() != fullyPurchasedPurchases.size()) {
                    // Something is very wrong
                    psStatus = MSEntitlementsResult.Status.DEVELOPER_ERROR;
                    psStatusMessage = "MSGpBillingService.OnVerificationComplete InVerifiedPurchases.size(" + inVerifiedPurchases.size() + ") != FullyPurchasedPurchases.size(" + fullyPurchasedPurchases.size() + ")"; // Not localized
                    logError(psStatusMessage);
                    psStatusCode = "GP_VCM_SZ";
                } else if (inVerifiedPurchases.contains(null)) {
                    // Something is very wrong
                    psStatus = MSEntitlementsResult.Status.DEVELOPER_ERROR;
                    psStatusMessage = "MSGpBillingService.OnVerificationComplete InVerifiedPurchases contains null entries";
                    logError(psStatusMessage);
                    psStatusCode = "GP_VCM_CNL";
                } else {

                    // Map all verified purchases
                    entitlements = new HashSet<>();
                    // Flags are matched to purchases by index. Example: for purchases A, B and C
                    // with flags true, false, true, only A and C are mapped. If A holds SKUs s1
                    // and x and only s1 is configured, A yields one entitlement, s1. B is left
                    // unacknowledged.
                    for (int i = 0 ; i < inVerifiedPurchases.size(); i++) {
                        if (inVerifiedPurchases.get(i)) {
                            Purchase purchase = fullyPurchasedPurchases.get(i);
                            // The auto-renewing flag of the purchase is copied onto every
                            // entitlement built from it.
                            Boolean aBoolean = purchase.isAutoRenewing();

                            // add only the SKUs that we know about
                            for (String sku : purchase.getSkus()) {
                                if (skus.contains(sku)) {
                                    entitlements.add(new MSEntitlement(sku, aBoolean, null));
                                }
                            }

                            // Only acknowledge valid purchases.
                            acknowledgePurchase(purchase);
                        }
                    }

                    // The message compares entitlements with flags, not purchases with purchases.
                    // In the example above, if C holds one known SKU, it reads 2 validated
                    // entitlements of 3 purchases. The status code stays null on success.
                    psStatus = MSEntitlementsResult.Status.OK;
                    psStatusMessage = "MSGpBillingService.OnVerificationComplete " + entitlements.size() + " validated entitlements of " + inVerifiedPurchases.size() + " purchases";
                } // end if statements

                // Verification is asynchronous, so the listener may have been unregistered
                // meanwhile. In that case the result is dropped, but acknowledgements already
                // requested above are not undone.
                if (resultListeners.containsKey(listener)) {
                    listener.onReceivedEntitlements(
                            new MSEntitlementsResult(psStatus, psStatusMessage, psStatusCode),
                            entitlements,
                            inVerifiedLocallyReason
                    );
                } else {
                    logDebug("OnVerificationComplete: MSBillingResultListener is not registered.  OnReceivedEntitlements() will not be called.");
                }
            }

            @Override
            public void onResult(List<Boolean> inVerifiedPurchases, String inVerifiedLocallyReason) {
                // The verifier's callback is re-posted through MainThreadDispatcher.
                // handleVerificationResult therefore reads resultListeners from its posted task
                // rather than directly inside onResult.
                MainThreadDispatcher.post(() -> handleVerificationResult(inVerifiedPurchases, inVerifiedLocallyReason, fullyPurchasedPurchases, listener));
            }
        });
    }

    /**
     * Handle sku details returned from Purchase() and notify purchase listener of purchase result.
     * @param listener MSBillingResultListener
     * @param dialogParent Activity
     * @param productId String
     * @param billingResult BillingResult
     * @param skuDetailsList SkuDetails
     */
    private void handleSkuDetailsForPurchase(MSBillingResultListener listener, Activity dialogParent, String productId, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // This check comes before the null-result check, so an unregistered listener receives
        // nothing at all, not even a failure.
        if (!resultListeners.containsKey(listener)) {
            logDebug("MSGpBillingService.Purchase_SkuDetailsReceived: MSBillingResultListener is not registered.  OnPurchaseFinished() will not be called.");
            return;
        }

        if (billingResult == null) {
            logError("MSGpBillingService.Purchase_SkuDetailsReceived: null BillingResult");
            listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.Purchase_SkuDetailsReceived: null BillingResult", "GP_PSDR_NBR"));
            return;
        }

        int responseCode = billingResult.getResponseCode();
        logDebug("MSGpBillingService.Purchase_SkuDetailsReceived: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
        String errorCode = MSBillingUtils.buildErrorCode("GP_PSDR_", responseCode);
        switch (responseCode) {
            // The query asked for one product ID, so only a list of exactly one entry whose SKU
            // equals productId is accepted. An empty list, extra entries or a different SKU all
            // end as UNKNOWN_SKU with code GP_PSDR_NUL.
            case 0:
                // OK

                // Found or Not Found (null)
                SkuDetails skuDetails = null;

                // Since we passed in a single productId, the result will be either 1 SKU or 0 SKUs
                if(skuDetailsList.size() == 1) {
                    SkuDetails skuDetails1 = skuDetailsList.get(0);
                    if (skuDetails1.getSku().equals(productId)) {
                        skuDetails = skuDetails1;
                    }
                }

                if (skuDetails == null) {
                    logError("MSGpBillingService.Purchase_SkuDetailsReceived: Unknown Sku. querySkuDetailsAsync didn't return a SkuDetails for " + productId); // Not localized
                    listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.UNKNOWN_SKU, "MSGpBillingService.Purchase_SkuDetailsReceived: Unknown Sku. querySkuDetailsAsync didn't return a SkuDetails for " + productId, "GP_PSDR_NUL")); // Not localized
                    return;
                }
                // The purchase outcome itself is reported later; startBillingFlow reports only
                // launch failures to this listener.
                startBillingFlow(listener, dialogParent, skuDetails);
                break;

            case -1: // SERVICE_DISCONNECTED
            case 2: // NETWORK_ERROR
            case 3: // BILLING_UNAVAILABLE
            case 5: // DEVELOPER_ERROR
            case 6: // ERROR
            // ITEM_ALREADY_OWNED is folded into FAILED here, while handlePurchasesUpdated and
            // startBillingFlow keep it as its own status. DEVELOPER_ERROR also becomes FAILED at
            // this step.
            case 7: // ITEM_ALREADY_OWNED
            case 8: // ITEM_NOT_OWNED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.MSGpBillingService.Purchase_SkuDetailsReceived: " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 4: // ITEM_UNAVAILABLE
                logWarning("MSGpBillingService.Purchase_SkuDetailsReceived: ITEM_UNAVAILABLE");
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.UNKNOWN_SKU, "MSGpBillingService.MSGpBillingService.Purchase_SkuDetailsReceived: " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 1: // USER_CANCELED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.PURCHASE_NOT_COMPLETED, "MSGpBillingService.MSGpBillingService.Purchase_SkuDetailsReceived: " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case -2: // FEATURE_NOT_SUPPORTED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.DEVELOPER_ERROR, "MSGpBillingService.MSGpBillingService.Purchase_SkuDetailsReceived: " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case -3: // SERVICE_TIMEOUT
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.MSGpBillingService.Purchase_SkuDetailsReceived: " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            default:
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.UNKNOWN_RESULT, "MSGpBillingService.onSkuDetailsResponse: Unknown ResponseCode " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;
        }
    }

    /**
     * Launch billing flow
     * @param listener MSBillingResultListener
     * @param dialogParent Activity
     * @param skuDetails SkuDetails
     */
    private void startBillingFlow(MSBillingResultListener listener, Activity dialogParent, SkuDetails skuDetails) {
        // Builds the flow from the SkuDetails that handleSkuDetailsForPurchase matched to the
        // requested product ID.
        BillingFlowParams flowParams = BillingFlowParams
              .newBuilder()
              .setSkuDetails(skuDetails)
              .build();

        // The returned result tells only whether the purchase screen could be launched. The user's
        // final choice arrives later through onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(dialogParent, flowParams);

        if (billingResult == null) {
            logError("MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow null BillingResult");
            listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow null BillingResult", "GP_PLBF_NBR"));
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String errorCode = MSBillingUtils.buildErrorCode("GP_PLBF_", responseCode);
        switch (responseCode) {
            // On a successful launch no listener is called here. The outcome comes from
            // handlePurchasesUpdated via notifyResult, which informs every registered listener,
            // not only the one that started the purchase.
            case 0:
                logDebug("MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
                break;

            // Launch errors go only to the listener passed in, while results after a successful
            // launch go to all registered listeners.
            case 1: // USER_CANCELED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.PURCHASE_NOT_COMPLETED, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 7: // ITEM_ALREADY_OWNED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.ITEM_ALREADY_OWNED, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case 4: // ITEM_UNAVAILABLE
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.UNKNOWN_SKU, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            case -2: // FEATURE_NOT_SUPPORTED
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.DEVELOPER_ERROR, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            // These codes are logged as errors and reported as FAILED. DEVELOPER_ERROR is folded
            // in here, while FEATURE_NOT_SUPPORTED above is reported as DEVELOPER_ERROR.
            case -3: // SERVICE_TIMEOUT
            case -1: // SERVICE_DISCONNECTED
            case 3: // BILLING_UNAVAILABLE
            case 2: // NETWORK_ERROR
            case 5: // DEVELOPER_ERROR
            case 6: // ERROR
            case 8: // ITEM_NOT_OWNED
                logError("MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.FAILED, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;

            default:
                logError("MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
                listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.UNKNOWN_RESULT, "MSGpBillingService.Purchase_SkuDetailsReceived_LaunchBillingFlow: launchBillingFlow Unknown ResponseCode " + MSBillingUtils.responseCodeToString(responseCode), errorCode));
                break;
        }

    }

    /**
     * Create the singleton instance of MSBillingService if it does not exist yet
     *
     * @param application            Application
     * @param allowLocalVerification boolean  allow local purchase verification
     * @param callbacks PublicKeyProvider callback for off-line verification
     */
    static public void initialize(Application application, boolean allowLocalVerification, Set<String> Skus, PublicKeyProvider callbacks) {
        // Only the application is checked here; null SKUs are not rejected. A null key provider is
        // rejected by the constructor, and only when local verification is allowed.
        if (application == null) {
            throw new IllegalArgumentException("Application is null");
        }

        // Calls after the first successful one do nothing, because initInstance checks for an
        // existing instance.
        initInstance(application, allowLocalVerification, Skus, callbacks);
    }

    /**
     * Find the listener's activity and show in-app messages once its content view is attached to a window.
     *
     * @param listener MSBillingResultListener
     */
    private void prepareInAppMessages(MSBillingResultListener listener) {
        logDebug("MSGpBillingService.ShowInAppMessagesActual_1_Prepare");
        // Queued in-app message replays pass weakRef.get(), which is null once the listener has
        // been collected; those replays end here.
        if (listener == null) {
            return;
        }

        Activity aListenerActivity = null;

        // The listener must itself be an Activity or an androidx Fragment; anything else throws
        // AssertionError. This applies to listeners replayed from the queue as well.
        if (listener instanceof Activity) {
            aListenerActivity = (Activity) listener;
        } else if (listener instanceof Fragment) {
            // get parent activity
            aListenerActivity = ((Fragment) listener).getActivity();
        } else {
            throw new AssertionError("MSGpBillingService.ShowInAppMessagesActual_1_Prepare: listener is not instance of Activity or Fragment");
        }

        // A Fragment not attached to an activity returns null from getActivity. The request is
        // then dropped with a warning and not retried.
        if (aListenerActivity == null) {
            logWarning("MSGpBillingService.ShowInAppMessagesActual_1_Prepare: Could not find activity associated with listener " + listener.toString());
            return;
        }

        // The activity's root content view shows whether the window exists yet.
        final View contentView = aListenerActivity.findViewById(android.R.id.content);
        // A null window token means the view is not attached yet. Instead of failing, the request
        // waits for onViewAttachedToWindow and then runs this method again.
        if (contentView.getWindowToken() == null) {
            logWarning("MSGpBillingService.ShowInAppMessagesActual_1_Prepare: contentView is not attached to window. Waiting for onViewAttachedToWindow");
            contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                private void prepareAgain(MSBillingResultListener listener) {
                    prepareInAppMessages(listener);
                }

                @Override
                public void onViewAttachedToWindow(View view) {
                    logDebug("MSGpBillingService.ShowInAppMessagesActual_1_Prepare: contentView now attached. Queuing call to ShowInAppMessagesActual_1_Prepare");
                    // The second pass goes through MainThreadDispatcher.post instead of a direct
                    // call, so it runs after the attach callback returns. It then repeats the
                    // window-token check.
                    MainThreadDispatcher.post(() -> prepareAgain(listener));
                    // The listener removes itself after the first attach, so one waiting request
                    // yields one retry even if the view is attached again later.
                    contentView.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // ignore
                }
            });
        } else {
            // Reached only with a non-null activity whose content view already has a window token.
            executeInAppMessages(listener, aListenerActivity);
        }
    }

    /**
     * Asks Play to show TRANSACTIONAL in-app messages over the listener's activity and reports the
     * result to that listener if it is still registered. Only response codes 0 and 1 are handled;
     * any other code gives no callback at all.
     */
    private void executeInAppMessages(MSBillingResultListener listener, Activity listenerActivity) {
        logDebug("MSGpBillingService.ShowInAppMessagesActual_2_Execute");

        // Launch in-app messages
        InAppMessageParams params = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL) // TRANSACTIONAL category
                .build();

        // Captured for the lambdas in the anonymous listener below, whose helper methods take the
        // listener as a parameter.
        final MSBillingResultListener finalResultListener = listener;

        billingClient.showInAppMessages(listenerActivity, params, new InAppMessageResponseListener() {
            // Runs from a posted task; an unregistered listener is silently skipped.
            private void notifyNoActionNeeded(MSBillingResultListener listener) {
                if (resultListeners.containsKey(listener)) {
                    // Nothing to reload. Just notify caller.
                    listener.onInAppMessageResult(new MSInAppMessageResult(MSInAppMessageResult.Type.NO_ACTION_NEEDED));
                }
            }

            // Both calls below need a registered listener; otherwise the status update is logged
            // and dropped.
            private void handleSubscriptionUpdated(MSBillingResultListener listener) {
                if (resultListeners.containsKey(listener)) {
                    // Get latest purchases
                    logDebug("MSGpBillingService.onInAppMessageResponse: Subscription was updated. Calling UpdateEntitlements");
                    // updateEntitlements answers through a later posted task, or through the setup
                    // queue if the client is not ready. The listener therefore receives
                    // onInAppMessageResult before the refreshed entitlements.
                    updateEntitlements(listener);
                    listener.onInAppMessageResult(new MSInAppMessageResult(MSInAppMessageResult.Type.SUBSCRIPTION_STATUS_UPDATED));
                } else {
                    logWarning("MSGpBillingService.onInAppMessageResponse: Got updated subscription but mResultListeners does not contain this listener. Not calling UpdateEntitlements.");
                }
            }

            @Override
            public void onInAppMessageResponse(InAppMessageResult result) {
                if (result.getResponseCode() == 0) {
                    // NO_ACTION_NEEDED
                    MainThreadDispatcher.post(() -> notifyNoActionNeeded(finalResultListener));
                } else if (result.getResponseCode() == 1) {
                    // SUBSCRIPTION_STATUS_UPDATED
                    MainThreadDispatcher.post(() -> handleSubscriptionUpdated(finalResultListener));
                }
            }
        });
    }

    /**
     * Called when the connection to the Google Play Store is lost
     */
    private void retryConnection() {
        // The retry delay is 1.5 to the power of reconnectAttempts, minus 0.9, in seconds, rounded
        // to milliseconds. Attempts 0, 1, 2 and 3 give 100, 600, 1350 and 2475 ms.
        logDebug("MSGpBillingService.onBillingServiceDisconnected");

        // Increase retry time exponentially.
        long timeToRetryMs = Math.round((Math.pow(1.5, reconnectAttempts) - 0.9) * 1000);
        // Retry connection
        MainThreadDispatcher.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counter rises when the retry runs, not when it is scheduled, so the next
                // disconnect's delay reflects the attempts actually made. A successful setup
                // resets it to 0.
                reconnectAttempts++;
                billingClient.startConnection(MSGpBillingService.this);
            }
        }, timeToRetryMs);
    }

    /**
     * Called when billing setup has finished
     * @param billingResult BillingResult
     */
    private void handleBillingSetupFinished(BillingResult billingResult) {
        // Runs from the task posted by onBillingSetupFinished. A non-zero code leaves both queues
        // untouched, so their requests wait for a later successful setup.
        if (billingResult == null) {
            logError("MSGpBillingService.onBillingSetupFinished: null BillingResult");
            return;
        }

        logDebug("MSGpBillingService.onBillingSetupFinished: responseCode (" + MSBillingUtils.responseCodeToString(billingResult.getResponseCode()) + ") message (" + billingResult.getDebugMessage() + ")"); // Not localized

        // Reaching OK ends the backoff sequence by resetting reconnectAttempts.
        if (billingResult.getResponseCode() == 0) {
            reconnectAttempts = 0;

            // Call all pending UpdateEntitlement calls now
            for (Map.Entry<MSBillingResultListener, Boolean> entry : pendingEntitlementListeners.entrySet()) {
                // Each queued listener is replayed through updateEntitlements, which queries Play
                // now that the client is ready. Its reply still checks registration.
                MSBillingResultListener listener = entry.getKey();
                logDebug("MSGpBillingService.onBillingSetupFinished: calling queued UpdateEntitlements");
                updateEntitlements(listener);
            }

            // Cleared after all replays, so each queued listener is served once per successful
            // setup.
            pendingEntitlementListeners.clear();

            // Call all pending ShowInAppMessages calls now
            for (WeakReference<MSBillingResultListener> weakRef : pendingInAppMessageListeners) {
                // Entries whose listener has been collected return null here, and
                // prepareInAppMessages returns at once for null.
                MSBillingResultListener listener = weakRef.get();
                logDebug("MSGpBillingService.onBillingSetupFinished: calling queued ShowInAppMessagesActual_1_Prepare");
                prepareInAppMessages(listener);
            }

            // Entitlement replays run before in-app message replays, and both queues are empty
            // afterwards.
            pendingInAppMessageListeners.clear();
        }
    }

    /**
     * Checks that the billing client is ready and that subscriptions are supported.
     * @return Boolean
     */
    @Override
    public boolean isReady() {
        // Readiness needs both a connected client and subscription support. If either is missing,
        // the method logs and returns false.
        if (billingClient.isReady()) {
            // Subscriptions must be supported in this app
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            // A null feature result is treated as unsupported.
            if (billingResult == null) {
                logError("MSGpBillingService.SubscriptionsSupported: null BillingResult");
                return false;
            }

            logDebug("MSGpBillingService.SubscriptionsSupported: isFeatureSupported responseCode (" + MSBillingUtils.responseCodeToString(billingResult.getResponseCode()) + ") message (" + billingResult.getDebugMessage() + ")"); // Not localized
            // Any non-OK code for the SUBSCRIPTIONS feature counts as unsupported.
            if (billingResult.getResponseCode() != 0){
                logWarning("MSGpBillingService.SubscriptionsSupported: Subscriptions not supported (" + billingResult.getDebugMessage() + ")");
                return false;
            }

        } else {
            logError("MSGpBillingService.SubscriptionsSupported: BillingClient is not ready");
            return false;
        }

        return true;
    }

    /**
     * Does nothing for GooglePlay billing.
     */
    @Override
    public void startConnection() {
        // Connection is started in the constructor.
    }

    /**
     * Unregister the listener. Remove from internal queues.
     *
     * @param listener MSBillingResultListener
     */
    @Override
    protected void unregisterListener(MSBillingResultListener listener) {
        // Replies still in flight check resultListeners when they arrive, so removing the listener
        // here silences them. Queued entitlement and in-app message replays for it are dropped too.
        resultListeners.remove(listener);
        // Queued replays are dropped too, so the setup handler does not reach a listener that has
        // left.
        pendingEntitlementListeners.remove(listener);
        for (Iterator<WeakReference<MSBillingResultListener>> it = pendingInAppMessageListeners.iterator(); it.hasNext(); ) {
            // The set holds WeakReference wrappers, so the referents are compared by identity.
            // Every wrapper of this listener is removed.
            if (it.next().get() == listener) {
                it.remove();
            }
        }
        logDebug("MSGpBillingService.UnregisterListener: " + listener.toString() + ". Now have " + resultListeners.size());
    }

    /**
     * Queries subscription purchases and reports the entitlements through
     *    MSBillingResultListener.onReceivedEntitlements()
     * The call is queued until the BillingClient is ready.
     *
     * @param listener MSBillingResultListener
     */
    @Override
    public void updateEntitlements(MSBillingResultListener listener) {
        // Unlike querySkus and launchPurchaseFlow, this call does not fail when the client is not
        // ready. It is parked and replayed by handleBillingSetupFinished.
        logDebug("MSGpBillingService.UpdateEntitlements called");

        if (!billingClient.isReady()) {
            logDebug("MSGpBillingService.UpdateEntitlements: BillingClient is not ready. Queuing call to UpdateEntitlements");
            // Registration is not checked when queuing; it is checked when the reply arrives.
            pendingEntitlementListeners.put(listener, false);
            return;
        }

        // Only subscription purchases are queried, the same SUBS type used for product lookups.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            private void handlePurchasesResponse(MSBillingResultListener listener, BillingResult billingResult, List<Purchase> purchaseList) {
                // Runs from the task posted by onQueryPurchasesResponse. Unregistered listeners
                // get no callback, including on error.
                if (!resultListeners.containsKey(listener)) {
                    logDebug("onQueryPurchasesResponse: MSBillingResultListener is not registered.  OnReceivedEntitlements() will not be called.");
                    return;
                }

                if (billingResult == null) {
                    logError("onQueryPurchasesResponse: null BillingResult");
                    listener.onReceivedEntitlements(new MSEntitlementsResult(MSEntitlementsResult.Status.FAILED, "MSGpBillingService.UpdateEntitlements: onQueryPurchasesResponse null billingResult", "GP_QPA_NBR"), null, null);
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                logDebug("onQueryPurchasesResponse: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")"); // Not localized

                String errorCode = MSBillingUtils.buildErrorCode("GP_QPA_", responseCode);
                switch (responseCode) {
                    // Code 0 passes the possibly null list to processEntitlements, which treats
                    // null as no purchases.
                    case 0:
                        // OK, we should have all the updated purchases now

                        if (purchaseList == null) {
                            logDebug("onQueryPurchasesResponse: returned null purchases list"); // Not localized
                        } else {
                            logDebug("onQueryPurchasesResponse: found " + purchaseList.size() + " purchases."); // Not localized
                        }
                        processEntitlements(listener, purchaseList);
                        break;

                    case -1: // SERVICE_DISCONNECTED
                    case 1: // USER_CANCELLED
                    case 2: // NETWORK_ERROR
                    case 3: // BILLING_UNAVAILABLE
                    case 5: // DEVELOPER_ERROR
                    case 6: // ERROR
                    case 4: // ITEM_UNAVAILABLE
                    case 7: // ITEM_ALREADY_OWNED
                    case 8: // ITEM_NOT_OWNED
                    case -2: // FEATURE_NOT_SUPPORTED
                    case -3: // SERVICE_TIMEOUT
                        // Every listed Play error collapses into FAILED with null entitlements and
                        // a GP_QPA_ code. Only unlisted codes give UNKNOWN_RESULT.
                        listener.onReceivedEntitlements(new MSEntitlementsResult(MSEntitlementsResult.Status.FAILED, "MSGpBillingService.UpdateEntitlements: " + MSBillingUtils.responseCodeToString(responseCode), errorCode), null, null);
                        break;

                    default:
                        listener.onReceivedEntitlements(new MSEntitlementsResult(MSEntitlementsResult.Status.UNKNOWN_RESULT, "MSGpBillingService.UpdateEntitlements: " + MSBillingUtils.responseCodeToString(responseCode), errorCode), null, null);
                        break;
                }
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                MainThreadDispatcher.post(() -> handlePurchasesResponse(listener, billingResult, purchaseList));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Play callbacks are not handled in place; each is posted through MainThreadDispatcher
        // before the listener maps are touched.
        MainThreadDispatcher.post(() -> handlePurchasesUpdated(billingResult, purchases));
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Posted like the other callbacks. The handler replays and clears the queues that
        // updateEntitlements and restorePurchases fill.
        MainThreadDispatcher.post(() -> handleBillingSetupFinished(billingResult));
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect only schedules a retry; queued requests remain until setup succeeds again.
        MainThreadDispatcher.post(() -> retryConnection());
    }

    /**
     * Query product information
     *
     * @param listener Implementation of MSBillingResultListener
     * @param skus     Set of subscription skus
     */
    @Override
    public void querySkus(MSBillingResultListener listener, Set<String> skus) {
        logDebug("MSGpBillingService.GetProductInfo called");

        // Not queued: a client that is not ready gives an immediate DEVELOPER_ERROR with code
        // GP_GPI_CNR, without a registration check.
        if (!billingClient.isReady()) {
            logError("MSGpBillingService.GetProductInfo: BillingClient is not ready");
            listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.DEVELOPER_ERROR, "MSGpBillingService.GetProductInfo: BillingClient is not ready.", "GP_GPI_CNR"), null);
            return;
        }

        // The skus argument hides the skus field, so the lookup uses the caller's set, not the
        // configured one.
        List<String> skuList = new ArrayList<>(skus);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            private void handleSkuDetailsResponse(MSBillingResultListener listener, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Checked when the asynchronous reply arrives, so a listener unregistered while
                // the query ran gets nothing.
                if (resultListeners.containsKey(listener) == false) {
                    logDebug("onSkuDetailsResponse: MSBillingResultListener is not registered.  OnReceivedProductInfo() will not be called.");
                    return;
                }

                if (billingResult == null) {
                    logError("onSkuDetailsResponse: null BillingResult");
                    listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.FAILED, "MSGpBillingService.onSkuDetailsResponse: null billingResult", "GP_SDR_NBR"), null);
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                logDebug("onSkuDetailsResponse: responseCode (" + MSBillingUtils.responseCodeToString(responseCode) + ") message (" + billingResult.getDebugMessage() + ")");  // Not localized
                String errorCode = MSBillingUtils.buildErrorCode("GP_SDR_", responseCode);

                switch (responseCode) {
                    case 0:
                        // OK
                        logDebug("onSkuDetailsResponse: " + skuDetailsList.size() + " available skus "); // Not localized
                        Map<String, MSProductInfo> results = new HashMap<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // Results are keyed by getSku(), so a second entry with the same key
                            // replaces the first.
                            results.put(skuDetails.getSku(), new MSProductInfo(skuDetails.getPrice()));
                        }
                        // Each product maps to an MSProductInfo built from the price string alone.
                        listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.OK, "MSGpBillingService.onSkuDetailsResponse: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode), results);
                        break;

                    case 4: // ITEM_UNAVAILABLE
                        logWarning("onSkuDetailsResponse: ITEM_UNAVAILABLE");
                        // ITEM_UNAVAILABLE counts as OK with an empty map rather than null, so the
                        // map is non-null as on success.
                        listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.OK, "MSGpBillingService.onSkuDetailsResponse: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode), new HashMap<String, MSProductInfo>());
                        break;

                    case 2: // NETWORK_ERROR
                    case 3: // BILLING_UNAVAILABLE
                    case 5: // DEVELOPER_ERROR
                    case 6: // ERROR
                    case 7: // ITEM_ALREADY_OWNED
                    case 8: // ITEM_NOT_OWNED
                    case -1: // SERVICE_DISCONNECTED
                    case -3: // SERVICE_TIMEOUT
                    case 1: // USER_CANCELLED
                        listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.FAILED, "MSGpBillingService.onSkuDetailsResponse: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode), null);
                        break;

                    case -2: //FEATURE_NOT_SUPPORTED
                        listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.DEVELOPER_ERROR, "MSGpBillingService.onSkuDetailsResponse: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode), null);
                        break;

                    default:
                        listener.onReceivedProductInfo(new MSProductInfoResult(MSProductInfoResult.Status.UNKNOWN_RESULT, "MSGpBillingService.onSkuDetailsResponse: " +  MSBillingUtils.responseCodeToString(responseCode), errorCode), null);
                        break;
                }
            }

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                MainThreadDispatcher.post(() -> handleSkuDetailsResponse(listener, billingResult, skuDetailsList));
            }
        });
    }

    /**
     * Initiate pay flow
     *
     * @param listener        MSBillingResultListener that gets called when purchase is complete.
     *                        When the purchase intent is cancelled this listener will still be called
     *                        with a PURCHASE_NOT_COMPLETED status
     * @param dialogParent    Activity to be used for showing payment dialog
     * @param Sku             SKU to purchase
     */
    @Override
    public void launchPurchaseFlow(MSBillingResultListener listener, Activity dialogParent, String Sku) {
        logDebug("MSGpBillingService.Purchase called");

        // Not queued either: a client that is not ready gives DEVELOPER_ERROR at once, even for an
        // unregistered listener.
        if (!billingClient.isReady()) {
            logError("MSGpBillingService.Purchase: BillingClient is not ready");
            listener.onPurchaseFinished(new MSBillingResult(MSBillingResult.Status.DEVELOPER_ERROR, "MSGpBillingService.Purchase: BillingClient is not ready.", "GP_PUR_CNR"));
            return;
        }

        // Final copies are captured by the lambda that posts the SKU details reply.
        final String productId = Sku;
        final Activity activity = dialogParent;
        List<String> productIdsList = new ArrayList<>();
        productIdsList.add(productId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Querying the single product ID first means launchBillingFlow receives SkuDetails that
        // Play returned, never one built locally.
        params.setSkusList(productIdsList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            private void forwardSkuDetails(MSBillingResultListener listener, Activity dialogParent, String productId, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // SkuDetails tells us if the SKU is valid and available for purchase
                handleSkuDetailsForPurchase(listener, dialogParent, productId, billingResult, skuDetailsList);
            }

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The reply is posted, so handleSkuDetailsForPurchase and startBillingFlow run
                // from the dispatcher's task, and the billing screen is launched from there.
                MainThreadDispatcher.post(() -> forwardSkuDetails(listener, activity, productId, billingResult, skuDetailsList));
            }
        });
    }

    /**
     * Register a listener to send purchase updates to.
     *
     * @param listener MSBillingResultListener
     * Null not allowed
     */
    @Override
    protected void registerListener(MSBillingResultListener listener) {
        // Multiple result listeners are allowed; they are held weakly.
        resultListeners.put(listener, Boolean.FALSE);
        // Registering the same listener again keeps a single entry, so the count in the log does
        // not grow.
        logDebug("MSGpBillingService.RegisterListener: " + listener.toString() + ". Now have " + resultListeners.size());
    }

    /**
     * Show Google Play in-app messages for a registered listener.
     * The call is queued until the BillingClient is ready.
     *
     * @param listener       Registered MSBillingResultListener
     */
    @Override
    public void restorePurchases(MSBillingResultListener listener) {
        // Only registered listeners are served; others are logged and ignored without any
        // callback.
        if (!resultListeners.containsKey(listener)) {
            logError("MSGpBillingService.ShowInAppMessages: listener must be a registered ResultListener");
            return;
        }

        if (!billingClient.isReady()) {
            logDebug("MSGpBillingService.ShowInAppMessages: BillingClient is not ready. Queuing call to ShowInAppMessages");
            // Held weakly, so a queued listener that is collected before setup finishes is skipped
            // rather than kept alive.
            pendingInAppMessageListeners.add(new WeakReference<MSBillingResultListener>(listener));
            return;
        }

        // With the client ready, the request goes straight to the window check in
        // prepareInAppMessages.
        prepareInAppMessages(listener);
    }
}
