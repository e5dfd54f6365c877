// Stand-in for the host program's com.zentaria.model.param.ParamActivator (the host is not part of this project).
package com.zentaria.model.param;

import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activates a parameter when another parameter (of the same container, or of the property
 * {@code propName}) has one of the given values and all additional constraints are fulfilled.
 * Subclasses override the test.
 */
public class ParamActivator {
    private final String paramName;
    private final List<String> paramValues;
    private final String propName;
    private final List<ParamActivator> addConstraints = new ArrayList<ParamActivator>();

    public ParamActivator(String paramName, String[] paramValues) {
        this(paramName, paramValues, "");
    }

    public ParamActivator(String paramName, String[] paramValues, String propName) {
        this.paramName = paramName;
        this.paramValues = new ArrayList<String>(Arrays.asList(paramValues));
        this.propName = propName == null ? "" : propName;
    }

    public String getParamName() {
        return paramName;
    }

    public String[] getParamValues() {
        return paramValues.toArray(new String[0]);
    }

    public void addValues(String[] values) {
        for (String value : values) {
            if (!paramValues.contains(value)) {
                paramValues.add(value);
            }
        }
    }

    public void removeParamValue(String value) {
        paramValues.remove(value);
    }

    /** The property the tested parameter belongs to; empty when it is in the tested container itself. */
    public String getPropName() {
        return propName;
    }

    public boolean getActiveByProp() {
        return propName.length() > 0;
    }

    public void addConstraints(ParamActivator[] constraints) {
        if (constraints != null) {
            addConstraints.addAll(Arrays.asList(constraints));
        }
    }

    public ParamActivator[] getAddConstraints() {
        return addConstraints.toArray(new ParamActivator[0]);
    }

    public ParamActivator copy() {
        ParamActivator copy = new ParamActivator(paramName, getParamValues(), propName);
        for (ParamActivator constraint : addConstraints) {
            copy.addConstraints.add(constraint.copy());
        }
        return copy;
    }

    /**
     * The test of one value of the tested parameter: whether it activates. The base class tests
     * that the value is one of the activating values.
     */
    protected boolean isNotListed(String[] values, String value) {
        return Arrays.asList(values).contains(value);
    }

    public boolean fulfilled(Physics physics, PhysicsFeature feature, int match) {
        if (!testValue(getActiveByProp() ? physics.prop(propName) : feature)) {
            return false;
        }
        for (ParamActivator constraint : addConstraints) {
            if (!constraint.fulfilled(physics, feature, match)) {
                return false;
            }
        }
        return true;
    }

    public boolean fulfilled(Physics physics, PhysicsProp prop, int match) {
        if (!testValue(getActiveByProp() ? physics.prop(propName) : prop)) {
            return false;
        }
        for (ParamActivator constraint : addConstraints) {
            if (!constraint.fulfilled(physics, prop, match)) {
                return false;
            }
        }
        return true;
    }

    /** A prop the interface lacks restricts nothing (the project reads a missing EquationForm prop as Automatic). */
    private boolean testValue(ParameterContainer container) {
        if (paramName.length() == 0 || container == null) {
            return true;
        }
        return isNotListed(getParamValues(), container.getString(paramName));
    }
}
