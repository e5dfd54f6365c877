// Stand-in for the host program's com.zentaria.model.applapi.IApplPostInfoProvider (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.operations.ExpressionInfo;

/**
 * Contributes default post-processing expressions.
 */
public interface IApplPostInfoProvider {
    ExpressionInfo.Data[] getVectorDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim);

    ExpressionInfo.Data[] getScalarDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim);

    ExpressionInfo.Data[] getGlobalPostExprs(IApplMode mode, PhysicsFeature feature);
}
