/*
 * Builds coordinate-system operations from tags and lists the IDs allowed in a sequence. Both
 * methods return null for any operation type other than COORDSYS. create resolves the tag to a
 * CoordsysID and returns a new instance of the matching class, built with that same tag. IDs
 * without a case throw FlException.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.classes.FlHashMap;
import com.zentaria.util.exceptions.FlException;

public class CoordsysOperationProvider implements IOperationProvider {

	public IOperation create(OperationType type, String tag) {
		if (!type.equals(OperationType.COORDSYS)) return null;
		CoordsysID id = CoordsysID.get(tag);
		switch (id) {
			case VectorBase:
				return new CoordsysFeature(tag);
			case Mapping:
				return new MappedCoordsys(tag);
			case Rotated:
				return new RotatedCoordsys(tag);
			case Boundary:
				return new BoundaryCoordsys(tag);
			case Scaling:
				return new ScalingCoordsys(tag);
			case Cylindrical:
				// The Cylindrical ID is served by CoordsysFrameProperty.
				return new CoordsysFrameProperty(tag);
			case Spherical:
				return new SphericalCoordsysFeature(tag);
			case PML:
				return new PmlCoordsys(tag);
			case InfiniteElement:
				return new InfiniteElementCoordsys(tag);
			default:
				throw new FlException("Not_implemented_yet");
		}
	}

	public String[] getAllowedSequenceOperations(OperationType type, PropFeatureList featureList) {
		if (!type.equals(OperationType.COORDSYS)) return null;
		CoordsysID[] ids = CoordsysID.values();
		final int iLen = ids.length;
		// The capacity is the ID count times 1.3, rounded up, so 10 IDs give 13. The map values
		// stay null because only the keys are returned.
		FlHashMap map = new FlHashMap((int) Math.ceil(iLen * 1.3));
		for (CoordsysID type2 : ids) {
			map.put(type2.id(), null);
		}
		return map.keyArray(false);
	}

}
