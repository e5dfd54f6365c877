package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.applapi.IApplSymbolProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;

/**
 * Provides symbols for coordinates depending on current frame-dimension
 *
 */
public abstract class CoordNameProvider implements IApplSymbolProvider {

	/**
	 * We need to resolve the coordinate names in a slightly different way
	 * depending on context
	 */
	protected String[] resolveCoordNames(ParameterContainer container, BaseApplMode app) {
		// For a feature, the first value spec of its application feature decides the dimension.
		// Otherwise the application's selected frame type decides it.
		AbstractDim dim = null;
		if (container instanceof PhysicsFeature) {
			PhysicsFeature feat = (PhysicsFeature) container;
			// getValueSpecs must return at least one entry, or indexing [0] throws.
			AbstractDim override = ((ApplFeatureBase) feat.getApplfeature()).getValueSpecs(feat)[0];
			dim = ((ApplFeatureBase) feat.getApplfeature()).applyValueSpec(feat, override);
		} else {
			dim = app.getSDim(app.getSelectedFrameType());
		}
		return dim.getCoordNames();
	}

}
