// Stand-in for the host program's com.zentaria.model.applapi.IApplSymbolProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.param.ApplSymbol;

/**
 * Gives the symbol shown for a value of a parameter.
 */
public interface IApplSymbolProvider {
    ApplSymbol getSymbol(ParameterContainer container, int valueIndex);
}
