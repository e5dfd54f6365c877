// Stand-in for the host program's com.zentaria.util.license.LicenseRequirement (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class LicenseRequirement extends LicenseItem {

    public LicenseRequirement(LicenseType... types) {
        super(types);
    }
}
