// Stand-in for the host program's com.zentaria.model.coord.PropFeatureID (the host is not part of this project).
package com.zentaria.model.coord;

/** Identifies a property of a model feature: its name, description, value type and default value. */
public interface PropFeatureID {
    String getName();

    String getDescription();

    Class<?> getClassType();

    Object getDefaultValue();
}
