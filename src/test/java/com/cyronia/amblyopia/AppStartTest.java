/*
 * Robolectric tests of app start-up and the cached subscription. The first test checks that the
 * application applied the shipped remote-config defaults and readied billing. The second checks
 * that a subscription stops counting once its last check is older than the allowed gap. The third
 * checks that purchase verification with a null second argument reports a null result. Robolectric
 * creates the application before each test, so start-up code has already run when a test body
 * begins; idling the main looper lets posted start-up work finish.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.Purchase;
import com.cyronia.mslibraries.msbilling.core.MSBillingService;
import com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification.PurchaseVerifier;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import util.UserTypeTracker;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startedAppliesRemoteDefaultsAndInitialisesBilling() {
        AmblyopiaApplication app = (AmblyopiaApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app == AmblyopiaApplication.getInstance());
        // The shipped defaults: this build is the latest, and no update is forced
        assertFalse(app.isUpdateRequired());
        assertFalse(app.isNewerVersion());
        assertTrue(app.isDrmCheckEnabled());
        assertEquals(1, app.getDaysBetweenSubscriptionCheck());
        // Values that differ from the field defaults prove the defaults file was applied
        assertTrue(app.isShowFeedbackButton());
        assertTrue(app.isRatingEnabled());
        assertTrue(app.isRatingSubscribersOnly());
        // 7,200,000 ms is two hours.
        assertEquals(7_200_000L, app.getMinActivityTimePlayedMillis());
        // Billing was initialised and the store connected
        assertTrue(MSBillingService.getInstance().isReady());
    }

    @Test
    public void subscriptionCountsOnlyWithinTheAllowedDaysOfTheCheck() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(MSCachedSubscription.getInstance().isSubscribed());

        UserTypeTracker.setSubscribed(true);
        assertTrue(MSCachedSubscription.getInstance().isSubscribed());

        // Two days pass since that check (the allowed gap is 1 day); the next start reads the record
        app.getSharedPreferences("mscachedsubscription", Context.MODE_PRIVATE).edit()
                .putLong("last_check_millis", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        // Re-initialising rereads the stored record, as a fresh app start would.
        MSCachedSubscription.initialize(RuntimeEnvironment.getApplication());
        assertFalse(MSCachedSubscription.getInstance().isSubscribed());
    }

    @Test
    public void refusingServerAndNoKeyLeavePurchasesUnverified() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"production.subscription.v2.1month.0999\",\"purchaseToken\":\"t\"}", "c2ln");
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        AtomicReference<List<Boolean>> verified = new AtomicReference<>();
        // The callback gets a list of per-purchase results and a reason; the test keeps only the
        // list.
        PurchaseVerifier.verify(Collections.singletonList(purchase), null, (isVerified, reason) -> {
            called.set(true);
            verified.set(isVerified);
        });
        // Waits up to 100 rounds of 20 ms, about two seconds, idling the main looper each round
        // because the callback may be posted there from another thread.
        for (int i = 0; i < 100 && !called.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(called.get());
        // The expected unverified outcome is a null list rather than a list of false values.
        assertNull(verified.get());
    }
}
