// Stand-in for the host program's com.zentaria.util.license.LicenseId (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class LicenseId extends LicenseItem {

    public LicenseId(LicenseType... types) {
        super(types);
    }
}
