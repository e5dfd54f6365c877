/*
 * Reads a physics feature's variable expression, source and destination selections and base
 * expression. Implementers state whether an empty selection is allowed, and the pair index set
 * defaults to false.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicsFeature;

public interface PhysicsFeatureAccessor {
    SymbolicTensor makeVariableExpression(PhysicsFeature feature, boolean destIsGiven, boolean selectionOnly);
    Selection getDestinationSelection(PhysicsFeature feature);
    Selection getSourceSelection(PhysicsFeature feature);
    String getBaseExpression(PhysicsFeature feature, boolean destIsGiven);
    default boolean isPairIndexSet() { return false; }
    boolean allowsEmptySelection();
}
