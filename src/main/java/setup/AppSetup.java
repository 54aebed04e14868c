package setup;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import app.billing.BillingSkus;

/** Initialises the billing service; MSBillingService.getInstance() throws until this has run. */
public final class AppSetup {
    private AppSetup() {}

    /**
     * Local purchase verification is allowed in debuggable builds only. The flag (the application
     * passes true) fixes nothing here.
     */
    public static void configure(Application application, boolean enabled) {
        BillingSkus.initBilling(application,
                (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
