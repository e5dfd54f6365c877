// Stand-in for the host program's com.zentaria.nativeutil.properties.UnitCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

/** Values are expressions in the unit of a physical dimension; units are not checked in the stand-in. */
public class UnitCheck extends PropCheck {

    public UnitCheck(int[] dimension, IUnitConverter converter, PropFeature owner) {
        this(dimension, null, converter, owner);
    }

    public UnitCheck(int[] dimension, String fieldName, IUnitConverter converter, PropFeature owner) {
    }
}
