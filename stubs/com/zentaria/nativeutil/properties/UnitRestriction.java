// Stand-in for the host program's com.zentaria.nativeutil.properties.UnitRestriction (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

/** Restricts a property's values to a physical dimension. */
public class UnitRestriction extends UnitCheck {
    public UnitRestriction(int[] dimension, IUnitConverter converter, PropFeature owner) {
        super(dimension, converter, owner);
    }
}
