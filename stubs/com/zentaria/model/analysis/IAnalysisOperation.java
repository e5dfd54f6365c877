// Stand-in for the host program's com.zentaria.model.analysis.IAnalysisOperation (the host is not part of this project).
package com.zentaria.model.analysis;

import com.zentaria.model.internal.ModelEntity;

/**
 * The operation of a study step as seen by physics interfaces.
 */
public interface IAnalysisOperation {
    /** The id of the operation (the study step type). */
    String getID();

    /** Whether the study step solves for physics (rather than e.g. only meshing). */
    boolean contributesPhysics();

    AnalysisID getAnalysisID();

    SolverType getSolverType();

    /** Whether the entity is active (solved for) in this study step. */
    boolean isActive(ModelEntity entity);

    /** Whether this step's analysis is one of the given types for the entity. */
    boolean isValid(AnalysisID[] analysisTypes, ModelEntity entity);

    /** Whether this step's analysis is a special case of one of the given types for the entity. */
    boolean isValidType(AnalysisID[] analysisTypes, ModelEntity entity);
}
