/*
 * Base for features fixed to the spatial frame: both constructors only pass through to
 * ApplFeatureBase, and the frame type and value specification ignore the mode and always use the
 * spatial frame.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

/**
 * Abstract base class for application features defined in the spatial frame.
 */
public abstract class SpatialApplFeature extends ApplFeatureBase {

	public SpatialApplFeature(ResourceDataBase resource, BaseApplMode appl2Mode) {
		super(resource, appl2Mode);
	}

	public SpatialApplFeature(String baseName, String description, String shortName, BaseApplMode appl2Mode) throws FlException {
		super(baseName, description, shortName, appl2Mode);
	}

	@Override
	public AbstractDim[] getValueSpecs(PhysicsFeature applFeature) {
		// Returns one coordinate dimension of the spatial frame, regardless of the feature's mode.
		return new AbstractDim[] {
				PhysicsApiUtil.getCoordSpatialDim(applFeature, FrameType.spatial)
		};
	}

	@Override
	public FrameType getFrameType(BaseApplMode appl2Mode) {
		return FrameType.spatial;
	}

}
