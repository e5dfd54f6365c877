package com.zentaria.applapi.util.coord;

import com.zentaria.model.internal.FrameType;

/**
 * Definition of a coordinate system operation: its transform variables and its kind.
 */
public interface CoordsysDefinition extends CoordVariableFactory {
	boolean isLinear();

	boolean isOrthonormal();

	/**
	 * Tells whether the transform is given relative to the given frame type.
	 */
	boolean isRelativeToFrame(FrameType frame);
}
