// Stand-in for the host program's com.zentaria.util.license.LicenseUtil (the host is not part of this project).
package com.zentaria.util.license;

import java.util.Collection;

/**
 * Stands in for the licence server, which grants no licence: a check naming at least one
 * licence fails; a request naming none asks for nothing and passes. Licences may be named by
 * {@link LicenseType}s, by licence-request items ({@link LicenseItem} and its kinds), by
 * non-empty strings, or by arrays/collections of these.
 */
public class LicenseUtil {

    /** Whether all the licences are granted: true only if none is named. */
    public static boolean hasAll(LicenseType[] licenses) {
        return countNamed(licenses) == 0;
    }

    /** Whether all the licences of the collection are granted: true only if none is named. */
    public static boolean hasAll(Collection<?> licenses) {
        return countNamed(licenses) == 0;
    }

    /** Same as {@link #hasAll(Collection)}. */
    public static boolean checkLicenses(Collection<?> licenses) {
        return hasAll(licenses);
    }

    /** The number of licences named by o. */
    static int countNamed(Object o) {
        if (o == null) {
            return 0;
        } else if (o instanceof LicenseType) {
            return 1;
        } else if (o instanceof String) {
            return ((String) o).isEmpty() ? 0 : 1;
        } else if (o instanceof LicenseItem) {
            return countNamed(((LicenseItem) o).getLicenseTypes());
        } else if (o instanceof Object[]) {
            int n = 0;
            for (Object e : (Object[]) o) {
                n += countNamed(e);
            }
            return n;
        } else if (o instanceof Collection) {
            return countNamed(((Collection<?>) o).toArray());
        }
        throw new IllegalArgumentException("Not a licence: " + o);
    }
}
