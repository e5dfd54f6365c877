/*
 * Supplies a feature's level table: the shape function named by its shapeFunctionType parameter
 * when that parameter exists, otherwise a default shape function.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class FeatureShapeFunction extends OrderDiscretizationInfo {

	private PhysicsFeature feature;
	
	public FeatureShapeFunction(PhysicsFeature feature) {
		// The first entry of the selection's dimension array goes to the superclass and to the
		// shape function lookup.
		super(feature.selection().dimension()[0]);
		this.feature = feature;
	}

	@Override
	public VariableSource levelTable() {
		 if (feature.hasParam(ApiRes.shapeFunctionType.name())){
			return  StdShapeFunctions.getShapeFunction(feature.getParamValue(ApiRes.shapeFunctionType.name()).getString(), feature.selection().dimension()[0]);
		 } else {
			 return new StdShapeFunctions.DefaultShapeFunction();
		 }
	}

}
