// Stand-in for the host program's com.zentaria.model.applapi.IDiscretizationInfo (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ParameterContainer;

/**
 * Discretization levels of a field: allowed levels, their shape and integration orders.
 */
public interface IDiscretizationInfo {
    boolean hasParameter();

    String getParameterName();

    String getDescription();

    String[] getAllowedLevels();

    String[] getLevelDescriptions();

    String getDefaultLevel();

    String getLevel(ParameterContainer container);

    void setLevel(ParameterContainer container, String level);

    int getShapeOrder(String level);

    int getIntegrationOrder(String level);

    String getHigherLevel(String level);

    String getLowerLevel(String level);
}
