// Stand-in for the host program's com.zentaria.model.selections.ApplModeSelectionFilter (the host is not part of this project).
package com.zentaria.model.selections;

import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.physics.Physics;

/** The filter of a physics interface's own selection: the entities of its allowed dimensions. */
public class ApplModeSelectionFilter extends GeometrySelectionFilter {
    private final Physics physics;

    public ApplModeSelectionFilter(Physics physics, GeomSequence geom, int[] allowedEDims) {
        super(geom, allowedEDims);
        this.physics = physics;
    }
}
