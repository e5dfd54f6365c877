// Stand-in for the host program's com.zentaria.model.applapi.IValidValueProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Computes the valid values of a parameter from the container it sits in.
 */
public interface IValidValueProvider extends Cloneable {
    String[] getValidValues(ParameterContainer container);

    String[] getValidValueDescrs(ParameterContainer container);

    IValidValueProvider clone();
}
