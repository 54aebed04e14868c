/*
 * Opens SubscriptionsActivity against StandInBillingClient in different store states. It checks
 * which panel shows, whether the buy button is enabled, what toasts purchase results give, and
 * whether MSCachedSubscription ends up subscribed. Billing and verification replies are posted
 * back to the main thread, so open() and each click are followed by waitForMainLooper. The store
 * state is reset around every test and the activity is destroyed after it, so no test sees
 * another's product, purchase or flow result.
 */
package com.cyronia.amblyopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.cyronia.mslibraries.mscachedsubscription.MSCachedSubscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import store.StandInBillingClient;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {
    /**
     * Product id of the monthly subscription, used both to list it at a price and to own a
     * purchase of it.
     */
    private static final String MONTHLY = "production.subscription.v2.1month.0999";
    /**
     * Kept so close() can tear down the activity a test opened; it stays null if a test opened
     * none.
     */
    private ActivityController<SubscriptionsActivity> controller;

    /**
     * Runs both before and after each test, so the store starts from its reset state and is left
     * that way.
     */
    @Before
    @After
    public void unpaidStore() {
        StandInBillingClient.reset();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private SubscriptionsActivity open() {
        // As the drawer opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity.class);
        controller = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup();
        waitForMainLooper();
        return controller.get();
    }

    /** Runs main-thread work, including replies the verification thread posts back. */
    private static void waitForMainLooper() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(SubscriptionsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unpaidStoreOffersNoProduct() {
        SubscriptionsActivity activity = open();

        // With nothing listed, the unavailable panel replaces the main screen and nothing can be
        // bought.
        assertTrue(shown(activity, R.id.subscriptions_billingunavailable));
        assertFalse(shown(activity, R.id.subscriptions_mainscreen));
        assertFalse(activity.findViewById(R.id.purchase_1month_buy_button).isEnabled());
        assertFalse(MSCachedSubscription.getInstance().isSubscribed());
    }

    @Test
    public void listedProductShowsPriceAndPurchaseResultsGiveToasts() throws Exception {
        StandInBillingClient.listProduct(MONTHLY, "$9.99");
        SubscriptionsActivity activity = open();
        Button buy = activity.findViewById(R.id.purchase_1month_buy_button);
        assertTrue(shown(activity, R.id.subscriptions_mainscreen));
        assertTrue(buy.isEnabled());
        // The listed price is shown on the button with " / month" appended.
        assertEquals("$9.99 / month", buy.getText().toString());

        // Cancelled by the user (the store's default): no toast, and the price is offered again
        buy.performClick();
        waitForMainLooper();
        // A user cancel is silent, and the button is enabled again for another try.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(buy.isEnabled());

        StandInBillingClient.setPurchaseFlowResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        buy.performClick();
        waitForMainLooper();
        // Each flow result maps to its own toast text.
        assertEquals(activity.getString(R.string.toast_item_already_owned), ShadowToast.getTextOfLatestToast());

        StandInBillingClient.setPurchaseFlowResult(BillingResponseCode.ITEM_UNAVAILABLE);
        buy.performClick();
        waitForMainLooper();
        assertEquals(activity.getString(R.string.toast_unknown_sku), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedPurchaseThatCannotBeVerifiedLeavesUserUnsubscribed() throws Exception {
        // The owned purchase is found when the activity opens and goes through verification, whose
        // log lines appear under the tag checked below.
        StandInBillingClient.ownPurchase(MONTHLY);
        SubscriptionsActivity activity = open();

        // The server refuses and no key can check it here (not a debuggable build): nothing granted
        assertFalse(ShadowLog.getLogsForTag("Minian.GpVerif").isEmpty());
        assertFalse(MSCachedSubscription.getInstance().isSubscribed());
        assertFalse(activity.findViewById(R.id.purchase_1month_buy_button).isEnabled());
        // Failed verification shows the connection error panel and keeps the buy button disabled.
        assertTrue(shown(activity, R.id.connection_errorscreen));
        assertFalse(shown(activity, R.id.subscriptions_mainscreen));
    }
}
