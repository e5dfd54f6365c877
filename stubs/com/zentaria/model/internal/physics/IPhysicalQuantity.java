// Stand-in for the host program's com.zentaria.model.internal.physics.IPhysicalQuantity (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.param.ParamSpec;

/** A physical quantity: its field name (its identity), variable name, description, SI dimension and parameter spec. */
public interface IPhysicalQuantity {
    String fieldName();

    String varName();

    String descr();

    /** The exponents of the SI base units (m, kg, s, A, K, mol, cd). */
    int[] dimension();

    ParamSpec spec();

    boolean isMaterialProp();

    /** The same quantity: equal field names. */
    boolean hasSameID(IPhysicalQuantity other);
}
