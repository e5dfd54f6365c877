// Stand-in for the host program's com.zentaria.util.license.LicenseInfo (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class LicenseInfo extends LicenseItem {

    public LicenseInfo(LicenseType... types) {
        super(types);
    }
}
