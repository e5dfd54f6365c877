// Stand-in for the host program's com.zentaria.model.util.MultiphysicsUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.license.LicenseType;

public class MultiphysicsUtil {

    /** The physics interface that holds the entity (the entity itself if it is one), or null. */
    public static Physics getContainingPhysics(PrimitiveModelEntity entity) {
        for (PrimitiveModelEntity e = entity; e != null; e = e.getContainer()) {
            if (e instanceof Physics)
                return (Physics) e;
        }
        return null;
    }

    /**
     * Checks out the licences. This is the licence-server stand-in: it refuses every licence named,
     * so a request naming one or more licences throws; a request naming none passes.
     */
    public static void checkOutRequiredLicenses(LicenseType[] licenses) {
        if (licenses != null && licenses.length > 0)
            throw new LicenseException("Could_not_obtain_license_for#" + licenses[0], new String[] { String.valueOf(licenses[0]) }, null);
    }

    /** Checks out one set of licences per feature; refused as soon as any licence is named. */
    public static void checkOutRequiredLicenses(LicenseType[][] licenses) {
        if (licenses == null)
            return;
        for (LicenseType[] perFeature : licenses)
            checkOutRequiredLicenses(perFeature);
    }
}
