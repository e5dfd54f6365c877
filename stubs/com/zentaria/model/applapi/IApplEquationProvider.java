// Stand-in for the host program's com.zentaria.model.applapi.IApplEquationProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Gives the equations shown for a parameter group.
 */
public interface IApplEquationProvider {
    String[] getEquations(ParameterContainer container);
}
