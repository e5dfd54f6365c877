// Stand-in for the host program's com.zentaria.model.operations.CoordsysID (the host is not part of this project).
package com.zentaria.model.operations;

/** The kinds of coordinate system operations; the id of each is its name. */
public enum CoordsysID {
    VectorBase("Base_vector_system", false),
    Mapping("Mapped_system", true),
    Rotated("Rotated_system", false),
    Boundary("Boundary_system", true),
    Scaling("Scaling_system", false),
    Cylindrical("Cylindrical_system", true),
    Spherical("Spherical_system", true),
    PML("Perfectly_matched_layer", false),
    InfiniteElement("Infinite_element_domain", false);

    private final String descr;
    private final boolean absoluteSystem;

    CoordsysID(String descr, boolean absoluteSystem) {
        this.descr = descr;
        this.absoluteSystem = absoluteSystem;
    }

    /** The operation id, as stored in a coordinate system node. */
    public String id() {
        return name();
    }

    public String descr() {
        return descr;
    }

    /** Whether the system has its own frame type setting rather than following the frame it is used on. */
    public boolean isAbsoluteSystem() {
        return absoluteSystem;
    }

    /** The id with the given tag, or null if there is none. */
    public static CoordsysID get(String tag) {
        for (CoordsysID id : values()) {
            if (id.id().equalsIgnoreCase(tag))
                return id;
        }
        return null;
    }
}
