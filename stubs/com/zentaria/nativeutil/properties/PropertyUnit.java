// Stand-in for the host program's com.zentaria.nativeutil.properties.PropertyUnit (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

/** The unit of a property's values. */
public class PropertyUnit extends UnitCheck {
    public PropertyUnit(int[] dimension, IUnitConverter converter, PropFeature owner) {
        super(dimension, converter, owner);
    }
}
