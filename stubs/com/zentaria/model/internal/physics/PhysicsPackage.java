// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsPackage (the host is not part of this project).
package com.zentaria.model.internal.physics;

/** The names of the structural features of the physics model objects (for eGet/eSet). */
public interface PhysicsPackage {

    interface Literals {
        String PHYSICS__APP = "app";
        String PHYSICS_FIELD__FIELDNAME = "fieldname";
        String PHYSICS_FIELD__COMPONENTS = "components";
    }
}
