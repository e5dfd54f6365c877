package com.zentaria.applapi.util;

import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamActivator;

import java.util.HashSet;
import java.util.Vector;

/**
 * Activator that is fulfilled only when the frames of the physics' geometry sequence differ. The
 * feature, property and level passed in are ignored.
 */
public class FrameConsistencyActivator extends ParamActivator {

	// The includeAllFrames flag controls whether the geometry and mesh frames
	// are tested as well, or only the spatial and material frames.
	boolean includeAllFrames = false;

	public FrameConsistencyActivator(boolean includeAllFrames) {
		// It has no parameter name and no values, because the condition depends only on the frames
		// of the geometry sequence.
		super("", new String[] {});
		this.includeAllFrames = includeAllFrames;
	}

	/**
	 * Check whether the tested frames are different.
	 * 
	 * @see com.zentaria.model.param.ParamActivator#fulfilled(com.zentaria.model
	 *      .internal.physics.Physics,
	 *      com.zentaria.model.internal.physics.PhysicsFeature, int)
	 */
	@Override
	public boolean fulfilled(Physics physics, PhysicsFeature feat, int level) {
		return differsFrames(physics);
	}

	/**
	 * Check whether the tested frames are different.
	 * 
	 * @see com.zentaria.model.param.ParamActivator#fulfilled(com.zentaria.model
	 *      .internal.physics.Physics ,
	 *      com.zentaria.model.internal.physics.PhysicsProp, int)
	 */
	@Override
	public boolean fulfilled(Physics physics, PhysicsProp prop, int level) {
		return differsFrames(physics);
	}

	/**
	 * Check whether the material frame and spatial frame (and, if
	 * includeAllFrames is set, the geometry and mesh frames) are different.
	 * 
	 * @param phys
	 *            The {@link Physics} to check.
	 * @return true if the tested frames do not all have the same tag,
	 *         otherwise false.
	 */
	private boolean differsFrames(Physics phys) {
		GeomSequence seq = phys.getGeom();
		// Equal tags collapse in the set, so a size above one means at least two tested frames
		// differ. Example: spatial and material frames both tagged "a" give size 1 and false; "a"
		// and "b" give size 2 and true.
		HashSet<String> tags = new HashSet<String>();
		tags.add(seq.getSpatialFrame().tag());
		tags.add(seq.getMaterialFrame().tag());
		if (includeAllFrames) {
			tags.add(seq.getGeometryFrame().tag());
			tags.add(seq.getMeshFrame().tag());
		}
		if (tags.size() > 1) {
			return true;
		}

		return false;
	}

	/**
	 * Copy this {@link ParamActivator}.
	 * 
	 * @return A copy of this {@link ParamActivator}.
	 * 
	 * @see com.zentaria.model.param.ParamActivator#copy()
	 */
	@Override
	public ParamActivator copy() {
		FrameConsistencyActivator copy = new FrameConsistencyActivator(
				includeAllFrames);
		// Each added constraint is copied on its own, so the copy holds no activator instance of
		// the original.
		Vector<ParamActivator> acts = new Vector<ParamActivator>();
		for (ParamActivator a : getAddConstraints())
			acts.add(a.copy());
		copy.addConstraints(acts.toArray(new ParamActivator[0]));
		return copy;
	}

}
