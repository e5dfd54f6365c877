/*
 * Supplies coordinate labels for features and properties from the space-dimension object that
 * their application mode holds for the frame type fixed at construction.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.applapi.IApplCoordLabelProvider;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;

/**
 * Custom IApplCoordLabelProvider implementation.
 * Returns coordinate names for a given group,
 * and is based on a specific frame type.
 */
public class FrameCoordLabelProvider implements IApplCoordLabelProvider {

	protected final FrameType frameType;
	
	public FrameCoordLabelProvider(FrameType frameType) {
		this.frameType = frameType;
	}

	@Override
	public String[] getCoordLabels(ParameterContainer group) {
		// A group that is neither a PhysicsFeature nor a PhysicsProp, including null, matches no
		// branch and yields null.
		String[] labels = null;
		if (group instanceof PhysicsFeature) {
			PhysicsFeature feature = (PhysicsFeature) group;
			// Both branches cast the application to BaseApplMode, so any other application type
			// throws a ClassCastException here.
			BaseApplMode mode = (BaseApplMode) feature.getApplmode().getApp();
			labels = mode.getSDim(frameType).getCoordNames();
		} else if (group instanceof PhysicsProp) {
			PhysicsProp prop = (PhysicsProp) group;
			BaseApplMode mode = (BaseApplMode) prop.getApplmode().getApp();
			labels = mode.getSDim(frameType).getCoordNames();
		}

		return labels;
	}
	
}
