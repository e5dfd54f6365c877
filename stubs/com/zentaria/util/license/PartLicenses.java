// Stand-in for the host program's com.zentaria.util.license.PartLicenses (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class PartLicenses extends LicenseItem {

    public PartLicenses(LicenseType... types) {
        super(types);
    }
}
