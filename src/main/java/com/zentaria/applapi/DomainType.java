package com.zentaria.applapi;

/**
 * Each constant pairs a unique identifier with a description key, so fromValue finds at most one.
 * NULL's identifier is the string "null", not a Java null.
 */
public enum DomainType {
    // general
    NULL("null", "Undefined"),
    DEFAULT("default", "Default"),
    ACTIVE("active", "Active"),
    INACTIVE("inactive", "Inactive"),

    // general
    GEOMETRY("geometry", "Geometry"),
    EXTERIOR("exterior", "Exterior"),
    INTERIOR("interior", "Interior"),

    // 2D axisymmetric
    SYMMETRYAXIS("symmetryaxis", "Symmetry_axis"),

    // source and destination types
    GEOM("geom", "Neither_source_nor_destination"),
    MASTERSLAVE("masterslave", "Source_or_destination"),
    EXTGEOM("extgeom", "Exterior,_neither_source_nor_destination"),
    DOMAINTYPECONDITION("domaintypecondition", "Domain_type_condition"),

    // pair condition boundary types
    PAIR("pair", "Pair"),
    IDENTITYPAIR("identitypair", "Identity_pair"),
    CONTACTPAIR("contactpair", "Contact_pair");

    private String value;
    private String description;

    DomainType(String value, String description) {
        this.value = value;
        this.description = description;
    }

    // ----------------------------------------------------------------------

    /**
     * @return the identifier string of this domain type
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @return the description string of this domain type
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Get an array of all possible domain type identifiers.
     *
     * @return the allowed values
     */
    public static String[] getValues() {
        // Values come in declaration order, with NULL's identifier included.
        DomainType[] selectionsValues = DomainType.values();
        String[] result = new String[selectionsValues.length];
        for (int i = 0; i < selectionsValues.length; i++) {
            result[i] = selectionsValues[i].getValue();
        }
        return result;
    }

    /**
     * Get the domain type specification for the given identifier.
     *
     * @param identifier the domain type identifier
     * @return the domain type specification or null if none found
     */
    public static DomainType fromValue(String identifier) {
        // Matching is exact and case-sensitive. Unknown identifiers, and a Java null, give null
        // rather than throwing, while the string "null" gives NULL.
        for (DomainType selection : DomainType.values()) {
            if (selection.getValue().equals(identifier)) {
                return selection;
            }
        }
        return null;
    }


}
