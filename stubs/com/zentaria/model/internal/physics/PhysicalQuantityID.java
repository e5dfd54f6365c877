// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicalQuantityID (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;

/** The physical quantities the host knows (SI dimension exponents of m, kg, s, A, K, mol, cd). */
public enum PhysicalQuantityID implements IPhysicalQuantity {
    ANGULARFREQUENCY("angularfrequency", "omega", "Angular_frequency", 0, 0, -1, 0, 0, 0, 0),
    DIMENSIONLESS("dimensionless", "dl", "Dimensionless", 0, 0, 0, 0, 0, 0, 0),
    DIMENSIONLESS_DISPLACEMENT("dimensionlessdisplacement", "udl", "Dimensionless_displacement", 0, 0, 0, 0, 0, 0, 0),
    DISPLACEMENT("displacement", "u", "Displacement_field", 1, 0, 0, 0, 0, 0, 0),
    FREQUENCY("frequency", "freq", "Frequency", 0, 0, -1, 0, 0, 0, 0),
    LENGTH("length", "L", "Length", 1, 0, 0, 0, 0, 0, 0),
    PLANEANGLE("planeangle", "phi", "Plane_angle", 0, 0, 0, 0, 0, 0, 0),
    PRESSURE("pressure", "p", "Pressure", -1, 1, -2, 0, 0, 0, 0),
    TEMPERATURE("temperature", "T", "Temperature", 0, 0, 0, 0, 1, 0, 0),
    VELOCITY("velocity", "v", "Velocity_field", 1, 0, -1, 0, 0, 0, 0);

    private final String fieldName;
    private final String varName;
    private final String descr;
    private final int[] dimension;

    PhysicalQuantityID(String fieldName, String varName, String descr, int... dimension) {
        this.fieldName = fieldName;
        this.varName = varName;
        this.descr = descr;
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
        return false;
    }

    public boolean hasSameID(IPhysicalQuantity other) {
        return other != null && fieldName.equals(other.fieldName());
    }
}
