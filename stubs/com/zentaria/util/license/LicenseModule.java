// Stand-in for the host program's com.zentaria.util.license.LicenseModule (the host is not part of this project).
package com.zentaria.util.license;

/** A licence request item (see {@link LicenseItem}). */
public class LicenseModule extends LicenseItem {

    public LicenseModule(LicenseType... types) {
        super(types);
    }
}
