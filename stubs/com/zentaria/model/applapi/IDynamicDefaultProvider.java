// Stand-in for the host program's com.zentaria.model.applapi.IDynamicDefaultProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Computes the default value of a parameter from the container it sits in.
 */
public interface IDynamicDefaultProvider extends Cloneable {
    String[][] getDynamicDefault(ParameterContainer container);

    IDynamicDefaultProvider clone();
}
