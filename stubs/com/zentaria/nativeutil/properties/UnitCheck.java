// Stand-in for the host program's com.zentaria.nativeutil.properties.UnitCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.util.interfaces.IUnitConverter;

/** Values are expressions in the unit of a physical dimension; units are not checked in the stand-in. */
public class UnitCheck extends PropCheck {
    private final int[] dimension;
    private final String fieldName;
    private final IUnitConverter converter;
    private final PropFeature owner;

    public UnitCheck(int[] dimension, IUnitConverter converter, PropFeature owner) {
        this(dimension, null, converter, owner);
    }

    public UnitCheck(int[] dimension, String fieldName, IUnitConverter converter, PropFeature owner) {
        this.dimension = dimension;
        this.fieldName = fieldName;
        this.converter = converter;
        this.owner = owner;
    }

    public int[] getDimension() {
        return dimension;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IUnitConverter getConverter() {
        return converter;
    }

    public PropFeature getOwner() {
        return owner;
    }
}
