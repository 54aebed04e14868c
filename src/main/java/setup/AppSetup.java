package setup;

import android.app.Application;

import app.billing.BillingSkus;

/** Initialises the billing service; MSBillingService.getInstance() throws until this has run. */
public final class AppSetup {
    private AppSetup() {}

    public static void configure(Application application, boolean debuggable) {
        BillingSkus.initBilling(application, debuggable);
    }
}
