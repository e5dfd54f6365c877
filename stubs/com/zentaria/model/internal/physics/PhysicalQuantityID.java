// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicalQuantityID (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;

/**
 * The physical quantities the host knows: whether materials give the quantity (a material property) and its SI
 * dimension exponents of m, kg, s, A, K, mol, cd. These are all quantities of the model's state and geometry.
 */
public enum PhysicalQuantityID implements IPhysicalQuantity {
    ANGULARFREQUENCY("angularfrequency", "omega", "Angular_frequency", false, 0, 0, -1, 0, 0, 0, 0),
    DIMENSIONLESS("dimensionless", "dl", "Dimensionless", false, 0, 0, 0, 0, 0, 0, 0),
    DIMENSIONLESS_DISPLACEMENT("dimensionlessdisplacement", "udl", "Dimensionless_displacement", false, 0, 0, 0, 0, 0, 0, 0),
    DISPLACEMENT("displacement", "u", "Displacement_field", false, 1, 0, 0, 0, 0, 0, 0),
    FREQUENCY("frequency", "freq", "Frequency", false, 0, 0, -1, 0, 0, 0, 0),
    LENGTH("length", "L", "Length", false, 1, 0, 0, 0, 0, 0, 0),
    PLANEANGLE("planeangle", "phi", "Plane_angle", false, 0, 0, 0, 0, 0, 0, 0),
    PRESSURE("pressure", "p", "Pressure", false, -1, 1, -2, 0, 0, 0, 0),
    TEMPERATURE("temperature", "T", "Temperature", false, 0, 0, 0, 0, 1, 0, 0),
    VELOCITY("velocity", "v", "Velocity_field", false, 1, 0, -1, 0, 0, 0, 0);

    private final String fieldName;
    private final String varName;
    private final String descr;
    private final boolean materialProp;
    private final int[] dimension;

    PhysicalQuantityID(String fieldName, String varName, String descr, boolean materialProp, int... dimension) {
        this.fieldName = fieldName;
        this.varName = varName;
        this.descr = descr;
        this.materialProp = materialProp;
        this.dimension = dimension;
    }

    public String fieldName() {
        return fieldName;
    }

    /** The host names a quantity by its field name. */
    @Override
    public String toString() {
        return fieldName;
    }

    public String varName() {
        return varName;
    }

    public String descr() {
        return descr;
    }

    public int[] dimension() {
        return dimension.clone();
    }

    public ParamSpec spec() {
        return new ScalarSpec(descr);
    }

    public boolean isMaterialProp() {
        return materialProp;
    }

    public boolean hasSameID(IPhysicalQuantity other) {
        return other != null && fieldName.equals(other.fieldName());
    }
}
