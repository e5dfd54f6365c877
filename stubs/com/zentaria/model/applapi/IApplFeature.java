// Stand-in for the host program's com.zentaria.model.applapi.IApplFeature (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.automodeling.IAutoMeshSuggestion;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.license.LicenseType;

/**
 * A feature type of a physics interface as the host sees it. Physics feature nodes of the model
 * are bound to one of these.
 */
public interface IApplFeature {

    /** How a feature combines with others on the same entities; ordered from weakest to strongest. */
    enum Type {
        CONTRIBUTING, EXCLUSIVE
    }

    /** How the symbol of a feature is drawn. */
    enum SymbolType {
        DEFAULT
    }

    ApplModeID getApplModeID();

    String getDescr();

    String getShortName();

    Type getType();

    void ensureSpecInitialized(IApplMode mode);

    String[] getParamNames();

    boolean hasParam(String name);

    ParamSpec getSpec(String name);

    int[] getAllowedEDims(IApplMode applMode, int nSDims);

    String[] getDomainTypes(int edim, IApplMode applMode);

    String[] getOverwrittenBy(IApplMode applMode, int nSDims);

    String[] getOverwrites(IApplMode applMode, int nSDims);

    AnalysisID[] getValidAnalysisTypes(IApplMode applMode);

    String[] getSymbolIcon(PhysicsFeature feature);

    SymbolType getSymbolType(PhysicsFeature feature);

    boolean showSymbolCoordSyst(PhysicsFeature feature);

    double[] getConnectorSymbolPosition(PhysicsFeature feature);

    boolean hasFeature(String subName);

    String[] getFeatureNames();

    IApplFeature getFeature(String innerTag) throws UnknownFeatureException;

    ISelectionFilter getSelectionFilter(Physics physics, PhysicsFeature feature);

    void addEventHandlers(ModelEventManager eventManager, Physics physics, PhysicsFeature feature, IApplMode applMode);

    void handleEvent(MultiphysicsEvent event, PhysicsFeature feature);

    void handleEvent(ModelEntityEvent event, PhysicsFeature feature, IApplMode applMode);

    void handleEvent(ModelEntityListEvent event, PhysicsFeature feature, IApplMode applMode);

    void handleEvent(ParameterEvent event, PhysicsFeature feature, IApplMode applMode);

    void handleEvent(PropertyEvent event, PhysicsFeature feature, IApplMode applMode);

    IAutoMeshSuggestion getAutoMeshSuggestion(PhysicsFeature feature, IApplMode applMode);

    void multiphysics(Model model, StudyFeature studyFeature, Physics physics, PhysicsFeature feature, EVAL... evals);

    LicenseType[] licenseRequirements();

    void postCreateInit(PhysicsFeature feature);

    String[] getFieldTags();

    boolean isPairFeature();

    boolean includeCoordinateSystemSetting();

    boolean isSingletonFeature();

    boolean useModelInputs();

    LicenseType[] allowHarmonicPerturbation(IApplMode applMode);

    boolean isMovable(PhysicsFeature feature);

    boolean allowDuplicate(PhysicsFeature feature);

    boolean createDisabled();

    ISDim[] getPhysicsSDims(PhysicsFeature feature, StudyFeature studyFeature);
}
