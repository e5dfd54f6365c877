/*
 * Lists names for an application mode and tests whether a physics is accepted.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.Physics;

public interface PhysicsFilter {
    String[] getNames(IApplMode appl);
    boolean accepts(Physics physics, ParameterContainer spec);
}
