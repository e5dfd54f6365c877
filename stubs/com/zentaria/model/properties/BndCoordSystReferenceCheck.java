// Stand-in for the host program's com.zentaria.model.properties.BndCoordSystReferenceCheck (the host is not part of this project).
package com.zentaria.model.properties;

import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.PropFeature;

/** The master system of a boundary system: manual, global Cartesian, or another coordinate system of the model. */
public class BndCoordSystReferenceCheck extends ModelEntityReferenceCheck<PropFeature> {
    public BndCoordSystReferenceCheck(Coordsys coordsys) {
        super(coordsys, coordsys.getModel().coordSystem(), "Master_system", null, new String[] {"manual", "globalCartesian"});
    }
}
