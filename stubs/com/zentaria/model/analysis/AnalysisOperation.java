// Stand-in for the host program's com.zentaria.model.analysis.AnalysisOperation (the host is not part of this project).
package com.zentaria.model.analysis;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativeutil.properties.PropertySet;

/** The operation behind a study step: its analysis and solver type; it solves for the physics nodes the step activates. */
public class AnalysisOperation implements IOperation, IAnalysisOperation {
    private final AnalysisID analysisID;
    private final SolverType solverType;
    private final PropertySet propSet;
    private PropFeature step;

    public AnalysisOperation(AnalysisID analysisID, SolverType solverType) {
        this.analysisID = analysisID;
        this.solverType = solverType;
        this.propSet = new PropertySet(analysisID.id(), analysisID.descr());
    }

    public String getID() {
        return analysisID.id();
    }

    public boolean contributesPhysics() {
        return true;
    }

    public AnalysisID getAnalysisID() {
        return analysisID;
    }

    public SolverType getSolverType() {
        return solverType;
    }

    public boolean isActive(ModelEntity entity) {
        return !(entity instanceof Physics && step instanceof StudyFeature) || ((StudyFeature) step).activate(entity.tag());
    }

    public boolean isValid(AnalysisID[] analysisTypes, ModelEntity entity) {
        for (AnalysisID type : analysisTypes) {
            if (type.id().equals(analysisID.id())) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidType(AnalysisID[] analysisTypes, ModelEntity entity) {
        for (AnalysisID type : analysisTypes) {
            if (analysisID.isSpecialCaseOf(type.id())) {
                return true;
            }
        }
        return false;
    }

    public PropertySet getPropSet() {
        return propSet;
    }

    public String getDescription() {
        return analysisID.descr();
    }

    public void initialize(PropFeature propFeature) {
        this.step = propFeature;
    }

    /** Makes the study-step operations of the stationary and time-dependent analyses (by analysis id). */
    public static class Provider implements IOperationProvider {
        public IOperation create(OperationType type, String tag) {
            if (type != OperationType.ANALYSIS) {
                return null;
            }
            if (ComAnalysisID.Stationary.id().equals(tag)) {
                return new AnalysisOperation(ComAnalysisID.Stationary, SolverType.Stationary);
            }
            if (ComAnalysisID.Transient.id().equals(tag)) {
                return new AnalysisOperation(ComAnalysisID.Transient, SolverType.Transient);
            }
            if (SpecialAnalysisID.TimeDiscrete.id().equals(tag)) {
                return new AnalysisOperation(SpecialAnalysisID.TimeDiscrete, SolverType.Transient);
            }
            return null;
        }

        public String[] getAllowedSequenceOperations(OperationType type, PropFeatureList featureList) {
            return new String[0];
        }
    }
}
