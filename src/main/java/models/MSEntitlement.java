/*
 * Value type for one owned subscription SKU, its auto-renew flag and a third string. equals and
 * hashCode use all three fields, so a hash set of entitlements merges two entries only when every
 * field matches.
 */
package models;

import java.util.Objects;

/** One verified, owned subscription SKU. */
public class MSEntitlement {
    public final String sku;
    /** Null when the store did not say. */
    public final Boolean autoRenewing;
    public final String third;

    public MSEntitlement(String sku, Boolean autoRenewing, String third) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MSEntitlement)) return false;
        MSEntitlement other = (MSEntitlement) o;
        // Objects.equals counts two null autoRenewing values as equal, so two entries the store
        // gave no renewal answer for can still match.
        return Objects.equals(sku, other.sku) && Objects.equals(autoRenewing, other.autoRenewing) && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku, autoRenewing, third);
    }
}
