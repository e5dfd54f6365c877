// Stand-in for the host program's com.zentaria.model.applapi.IApplMode (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.automodeling.IAutoMeshSuggestion;
import com.zentaria.model.automodeling.IAutoSolverSuggestion;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseType;

import java.util.List;

/**
 * A physics interface as the host sees it: created by an {@link IApplModeCreator}, initialized,
 * asked for its fields, properties and features, and asked to build the model per study step.
 */
public interface IApplMode {

    /** Whether an interface makes the model geometrically nonlinear. */
    enum GeometricNonlinType {
        NEVER, ON_REQUEST, ALWAYS;

        public boolean always() {
            return this == ALWAYS;
        }

        public boolean onReqest() {
            return this == ON_REQUEST;
        }
    }

    IApplMode setApplModeID(ApplModeID applModeID);

    ApplModeID getApplModeID();

    String getDescr();

    // lifecycle, in the order the host calls it
    void initialize(Model model, String geomTag, Physics physics, List<IApplMode> subModes);

    void reInitialize(Model model, String geomTag, Physics physics, List<IApplMode> subModes);

    void initFields();

    void initProps();

    void initFeatures();

    void setDefaultProp(ApplModeID applModeID, Physics physics);

    void addDefaultFeatures(Physics physics);

    void replaceDefaultFeature(Physics physics, int edim, String oldFeatureID, String newFeatureID);

    void addEventHandlers();

    void postCreateInit(Physics physics);

    void postLoadMigrate(Physics physics, int fromVersion, int toVersion);

    void updateDefaultsAndValidValues();

    void multiphysics(Model model, StudyFeature studyFeature, Physics physics, EVAL... evals);

    // events
    void handleEvent(MultiphysicsEvent event);

    void handleEvent(ModelEntityEvent event);

    void handleEvent(ModelEntityListEvent event);

    void handleEvent(ParameterEvent event);

    void handleEvent(PropertyEvent event);

    boolean muteMultiphysicsEvents();

    void muteMultiphysicsEvents(boolean mute);

    // queries
    Model getModel();

    Physics getModelApplMode();

    SDimType getSDimType();

    int getSDimMax();

    int getNSDims();

    boolean isAxisymmetric();

    SDimType[] supportedSDim();

    String[] getFieldIDs();

    IApplField getApplField(String fieldID);

    String[] getPropNames();

    boolean hasProp(String name);

    IApplProp getProp(String name);

    String[] getFeatureNames();

    boolean hasFeature(String name);

    IApplFeature getFeature(String name);

    AnalysisID[] getValidAnalysisTypes();

    boolean solveFor(IAnalysisOperation operation, IApplMode mode, ModelEntity entity);

    IPhysicsStudies getPhysicsStudies();

    IApplPostInfo getPostInfo();

    IDiscretizationInfo getDiscretizationInfo(IApplField field);

    LicenseType[][] getLicenseRequirements(AnalysisID analysisID, SDimType sDimType);

    boolean allowsPMLsForLicenses(List<LicenseEntry> licenses);

    boolean allowsIEsForLicenses(List<LicenseEntry> licenses);

    boolean hasSelection();

    ISelectionFilter getSelectionFilter();

    void enableDomainClassifierCache(ModelEntity entity);

    void clearDomainClassifierCache(ModelEntity entity);

    LambdaInfo getLambdaInfo();

    OverrideInfo getOverrideInfo();

    GeometricNonlinType inducesGeometricNonlinearity();

    IAutoMeshSuggestion[] getAutoMeshSuggestions(Physics physics);

    IAutoSolverSuggestion[] getAutoSolverSuggestions(Physics physics, String studyTag);

    int getMaxGeomShapeOrder(StudyFeature studyFeature, Physics physics);

    boolean plotInSpatialFrame();
}
