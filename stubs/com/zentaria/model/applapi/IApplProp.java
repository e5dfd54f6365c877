// Stand-in for the host program's com.zentaria.model.applapi.IApplProp (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;

/**
 * A property (settings node) type of a physics interface as the host sees it.
 */
public interface IApplProp {
    ApplModeID getApplModeID();

    String getDescr();

    void ensureSpecInitialized(IApplMode mode);

    String[] getParamNames();

    boolean hasParam(String name);

    ParamSpec getSpec(String name);

    AnalysisID[] getValidAnalysisTypes(IApplMode mode);

    void addEventHandlers(ModelEventManager manager, Physics physics, PhysicsProp prop, IApplMode mode);

    void handleEvent(ModelEntityEvent event, PhysicsProp prop, IApplMode mode);

    void handleEvent(ModelEntityListEvent event, PhysicsProp prop, IApplMode mode);

    void handleEvent(ParameterEvent event, PhysicsProp prop, IApplMode mode);

    void handleEvent(PropertyEvent event, PhysicsProp prop, IApplMode mode);

    void multiphysics(Model model, StudyFeature studyFeature, Physics physics, PhysicsProp prop, EVAL... evals);

    void postLoadMigrate(PhysicsProp prop, int oldModelVersion, int newModelVersion);
}
