// Stand-in for the host program's com.zentaria.util.license.LicenseCheck (the host is not part of this project).
package com.zentaria.util.license;

import java.util.Collection;

/** Licence checks against the licence server stand-in, which grants none (see {@link LicenseUtil}). */
public class LicenseCheck {

    /** Whether all the licences are granted: true only if none is named. */
    public static boolean hasLicenses(Collection<?> licenses) {
        return LicenseUtil.hasAll(licenses);
    }
}
