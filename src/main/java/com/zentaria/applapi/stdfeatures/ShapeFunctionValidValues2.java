/*
 * Base for valid-value providers that list shape functions. Subclasses return the VariableSource
 * array for a feature, and this class maps it to parallel arrays of names and, as the
 * descriptions, units.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableSource;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

public abstract class ShapeFunctionValidValues2 implements IValidValueProvider {

    @Override
    public String[] getValidValues(ParameterContainer pc) {
        // Each method calls getShapeFunctions separately, so values and descriptions match by
        // index only if the subclass returns the same order both times.
        VariableSource [] sources = getShapeFunctions((PhysicsFeature)pc);
        String [] ret = new String [sources.length];
        for (int i= 0; i < ret.length;i++) {
            ret[i] = sources[i].getName();
        }
        return ret;
    }

    @Override
    public String[] getValidValueDescrs(ParameterContainer pc) {
        VariableSource [] sources = getShapeFunctions((PhysicsFeature)pc);
        String [] ret = new String [sources.length];
        for (int i= 0; i < ret.length;i++) {
            ret[i] = sources[i].getUnit();
        }
        return ret;
    }

    @Override
    public IValidValueProvider clone() {
        try {
            return (IValidValueProvider) super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }


    /**
     * Receives the container after a cast to PhysicsFeature, so a container that is not a feature
     * fails with ClassCastException before reaching this method.
     */
    abstract protected VariableSource[] getShapeFunctions(PhysicsFeature pc);
}
