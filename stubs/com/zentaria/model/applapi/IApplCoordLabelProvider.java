// Stand-in for the host program's com.zentaria.model.applapi.IApplCoordLabelProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Gives the coordinate labels shown for a parameter group.
 */
public interface IApplCoordLabelProvider {
    String[] getCoordLabels(ParameterContainer group);
}
