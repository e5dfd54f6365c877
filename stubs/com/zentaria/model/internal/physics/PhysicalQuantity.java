// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicalQuantity (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.param.ParamSpec;

/** A named quantity of a given kind with its own spec (e.g. a physical constant or a material property). */
public class PhysicalQuantity implements IPhysicalQuantity {
    private final PhysicalQuantityID id;
    private final String varName;
    private final ParamSpec spec;

    public PhysicalQuantity(PhysicalQuantityID id, String varName, ParamSpec spec, boolean doScale) {
        this.id = id;
        this.varName = varName;
        this.spec = spec;
    }

    public String fieldName() {
        return varName;
    }

    public String varName() {
        return varName;
    }

    public String descr() {
        return id.descr();
    }

    public int[] dimension() {
        return id.dimension();
    }

    public ParamSpec spec() {
        return spec;
    }

    /** A material property when its kind is one. */
    public boolean isMaterialProp() {
        return id.isMaterialProp();
    }

    public boolean hasSameID(IPhysicalQuantity other) {
        return other != null && fieldName().equals(other.fieldName());
    }
}
