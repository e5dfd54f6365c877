// Stand-in for the host program's com.zentaria.model.applapi.IVariableContainer (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.physics.Physics;

/** One variable of the registry, as the host and the plot lists see it. */
public interface IVariableContainer {
    String getKey();
    int[] getSize();
    String[] getComponents();
    String getDescription();
    String getDescription(String component);
    String[] getDescriptions();
    String getGroup();
    String getPhysicsGroup();
    String getPhysicsDescr();
    VariableInfo getInfo();
    Physics getModelApplMode();
    ModelEntity[] getProviders();
    boolean hasEdim(int edim, boolean edimIsMax);
    boolean showInPlotList();
    boolean isSharedPhysicsVariabel();
}
