/*
 * Offers shape function choices for a feature from the space dimension of its selection's geometry
 * and the feature's entity dimension, with the final flag to StdShapeFunctions.create set to
 * false.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableSource;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class GeometryShapeFunctions extends ShapeFunctionValidValues2 {

    @Override
    protected VariableSource[] getShapeFunctions(PhysicsFeature physicsFeature) {
        String geomNum = physicsFeature.selection().geom();
        int sdim = physicsFeature.getModel().geom(geomNum).getSdim();
        int edim = physicsFeature.getEdim();
        return StdShapeFunctions.create(sdim, edim, false);
    }

}
