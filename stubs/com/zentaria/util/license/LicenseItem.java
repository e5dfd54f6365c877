// Stand-in for the host program's com.zentaria.util.license.LicenseItem (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item: the licences that together allow one part of a model. */
public class LicenseItem {

    private final LicenseType[] types;

    public LicenseItem(LicenseType... types) {
        this.types = types.clone();
    }

    /** The licences this item names. */
    public LicenseType[] getLicenseTypes() {
        return types.clone();
    }

    /** Same as {@link #getLicenseTypes()}. */
    public LicenseType[] getTypes() {
        return getLicenseTypes();
    }
}
