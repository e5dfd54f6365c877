// Stand-in for the host program's com.zentaria.model.applapi.IApplDescriptionProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Gives the description of a value of a parameter.
 */
public interface IApplDescriptionProvider {
    String getDescr(ParameterContainer container, int valueIndex);
}
