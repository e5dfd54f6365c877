// Stand-in for the host program's com.zentaria.util.license.LicenseType (the host is not part of this project).
package com.zentaria.util.license;

/** Names one licence (a product or an add-on) of the licence server. */
public final class LicenseType {

    private final String name;

    public LicenseType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
