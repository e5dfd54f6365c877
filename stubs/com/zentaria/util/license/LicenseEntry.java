// Stand-in for the host program's com.zentaria.util.license.LicenseEntry (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class LicenseEntry extends LicenseItem {

    public LicenseEntry(LicenseType... types) {
        super(types);
    }
}
