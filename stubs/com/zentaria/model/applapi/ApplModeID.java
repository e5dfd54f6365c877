// Stand-in for the host program's com.zentaria.model.applapi.ApplModeID (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.util.license.LicenseType;

/**
 * Identity of a physics interface type: id, description, default identifier, supported
 * space dimensions, the physics it is made of (multiphysics) and its licence requirements.
 */
public class ApplModeID {
    private final String id;
    private final String descr;
    private final String defaultIdentifier;
    private final SDimType[] supportedSDim;
    private final String[] containingPhysicsIDs;
    private final LicenseType[][] licenseRequirements;

    public ApplModeID(String id, String descr, String defaultIdentifier, SDimType[] supportedSDim,
                      String[] containingPhysicsIDs, LicenseType[][] licenseRequirements) {
        this.id = id;
        this.descr = descr;
        this.defaultIdentifier = defaultIdentifier;
        this.supportedSDim = supportedSDim;
        this.containingPhysicsIDs = containingPhysicsIDs;
        this.licenseRequirements = licenseRequirements;
    }

    public String getID() {
        return id;
    }

    public String getDescr() {
        return descr;
    }

    /** The default identifier (variable name suffix), or null to use the interface's own name. */
    public String getDefaultIdentifier() {
        return defaultIdentifier;
    }

    /** The supported space dimensions, or null when the interface decides. */
    public SDimType[] getSupportedSDim() {
        return supportedSDim;
    }

    /** Ids of the physics interfaces a multiphysics interface is made of. */
    public String[] getContainingPhysicsIDs() {
        return containingPhysicsIDs;
    }

    /** The licences needed in the given space dimension, or null when the interface decides. */
    public LicenseType[][] getLicenseRequirements(SDimType sDimType) {
        if (licenseRequirements == null || supportedSDim != null && !java.util.Arrays.asList(supportedSDim).contains(sDimType)) {
            return null;
        }
        return licenseRequirements;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplModeID && ((ApplModeID) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
