package com.zentaria.applapi.util;

import com.zentaria.applapi.util.coord.CoordVariableFactory;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;

import java.util.ArrayList;
import java.util.List;

/**
 * A spatial context that represents a scaled spatial frame.
 */
public class ScaledCoordSysDim extends CoordSysDimension {

	/**
	 * The tag of the target coordinate system.
	 */
	private String targetTag;

	/**
	 * Create a new ScaledCoordSysDim.
	 * 
	 * @param parentCs
	 *            The parent coordinate system.
	 * @param ownCs
	 *            The current coordinate system.
	 * @param forFrame
	 *            The type of frame in which coords are inverted.
	 */
	public ScaledCoordSysDim(Coordsys parentCs, Coordsys ownCs,
			FrameType forFrame) {
		// Only the tag of the own coordinate system is stored. The system itself is looked up in
		// the model by that tag on each use.
		super(parentCs, forFrame);
		targetTag = ownCs.tag();
	}

	/**
	 * Get a coordinate system on the current frame type with the specified tag.
	 * 
	 * @return A coordinate system on the current frame with the specified tag.
	 * 
	 * @see com.zentaria.applapi.util.AbstractDim#getOwnerDim()
	 */
	@Override
	public AbstractDim getOwnerDim() {
		// A new owner dimension is built on every call, carrying over this dimension's match tag
		// and selection.
		AbstractDim result = new GlobalCoordsys(model.coordSystem(targetTag),
				getFrameType());
		result.withMatchTag(matchTag);
		result.setSelection(selection);
		return result;
	}

	/**
	 * Create a {@link RootDim} that represents the coordsys and the frame type
	 * of this coordsys.
	 * 
	 * @return The {@link RootDim} that represents the coordsys and the frame
	 *         type of this coordsys.
	 * 
	 * @see com.zentaria.applapi.util.AbstractDim#getParentDim()
	 */
	@Override
	public AbstractDim getParentDim() {
		// The parent is a RootDim on the parent coordinate system, with the same match tag and
		// selection.
		AbstractDim result = new RootDim(getCoordsys(), getFrameType());
		result.withMatchTag(matchTag);
		result.setSelection(selection);
		return result;
	}

	/**
	 * Create a CoordSysDimension to represent the given coordsys on the given
	 * spatial frame.
	 * 
	 * @param forCS
	 *            The coordsys for which we want to construct an associate
	 *            CoordSysDimension
	 * @param forFrame
	 *            The frame for which the coordsys dimension is valid
	 * @return The {@link CoordSysDimension} that represents the coordsys on the
	 *         frame
	 */
	@Override
	public AbstractDim createDim(Coordsys forCS, FrameType forFrame) {
		// Only the same scaled system on a matching frame can be returned
		if ((forCS.tag().equals(targetTag) && this.isDefinedOnFrameType(forFrame))) {
			// The same instance is returned. Any other tag or frame type throws, because only one
			// scaling can be defined per instance.
			return this;
		}
		throw new RuntimeException("Cannot_create_a "
				+ "different_scaled_system:_scaling_already_defined.");
	}

	/**
	 * Get the names of the coordinates of the underlying frame.
	 * 
	 * @return The coordinate names.
	 */
	@Override
	public String[] getCoordNames() {
		// provide the global coord names
		return getFrame().coord();
	}

	/**
	 * Define whether or not the coordinate was defined with an inverse
	 * transform as well as a forward. A scaled coordinate system has none.
	 * 
	 * @return Always false.
	 * 
	 * @see com.zentaria.applapi.util.AbstractDim#hasInverseTransform()
	 */
	@Override
	public boolean hasInverseTransform() {
		// Because this is always false, callers such as FrameSDim add this dimension's moving
		// variables to their chains.
		return false;
	}

	/**
	 * Get the {@link SymbolicTensor} that represents the transformation from
	 * the current frame to world coords.
	 * 
	 * @return The {@link SymbolicTensor} representing the transformation from a
	 *         local frame to world coords.
	 */
	@Override
	public SymbolicTensor getMovingVar() {
		SymbolicTensor result = scalingOperation().toLocalVariable(this);
		// The frames are recorded as [owner, parent] here, and reversed in getMovingInverseVar.
		result.setFrames(new AbstractDim[] { getOwnerDim(), getParentDim() });
		return result;
	}

	/**
	 * Get the {@link SymbolicTensor} that represents the transformation from
	 * world frame coords to local frame.
	 * 
	 * @return The {@link SymbolicTensor} representing the transformation from
	 *         the global frame to the local frame.
	 */
	@Override
	public SymbolicTensor getMovingInverseVar() {
		SymbolicTensor result = scalingOperation().toGlobalVariable(this);
		result.setFrames(new AbstractDim[] { getParentDim(), getOwnerDim() });
		return result;
	}

	/**
	 * Get the {@link SymbolicTensor} that represents the unit transformation
	 * from the current frame to world coords.
	 * 
	 * @return The {@link SymbolicTensor} representing the unit transformation
	 *         from a local frame to world coords.
	 */
	@Override
	public SymbolicTensor getMovingUnitVar() {
		return scalingOperation().toNormalVariable(this);
	}

	/**
	 * Helper method that extracts the CS operation from the coordinate system.
	 * 
	 * @return The CS operation construction this coordsys
	 */
	private CoordVariableFactory scalingOperation() {
		// Throws ClassCastException unless the coordinate system's operation is a
		// CoordVariableFactory.
		return (CoordVariableFactory) model.coordSystem(targetTag)
				.getOperation();
	}

	/**
	 * Collect a chain of variables that represent transformations from the
	 * current frame to a distinct target frame.
	 * 
	 * @param dim
	 *            The dimension to which a transformation is desired.
	 * @return A list of {@link SymbolicTensor} s representing a generate
	 *         transformation from this frame to target frame.
	 */
	@Override
	public List<SymbolicTensor> getForwardChain(AbstractDim dim) {
		List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
		// No need to do anything if we are transforming to our own instance
		if (!sharesBasisWithSystem(dim)) {
			// Otherwise we start out with a forward transform to global
			if (!hasForwardTransform()) {
				// Order: to-global, then the moving variable, then the parent's chain, built
				// recursively. getInverseChain appends these in reverse.
				result.add(getToGlobalVar());
			}
			if (!sharesFrameTypeWithSystem(dim)) {
				result.add(getMovingVar());
				result.addAll(getParentDim().getForwardChain(dim));
			} else {
				if (!dim.hasForwardTransform()) {
					result.add(dim.getFromGlobalVar());
				}
			}
		}
		return result;
	}

	/**
	 * Collect a chain of variables that represent transformations from the
	 * current frame to a distinct target frame.
	 * 
	 * @param dim
	 *            The dimension to which a transformation is desired.
	 * @return A list of {@link SymbolicTensor} s representing a generate
	 *         transformation from this frame to target frame.
	 */
	@Override
	public List<SymbolicTensor> getInverseChain(AbstractDim dim) {
		List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
		// No need to do anything if we are transforming to our own instance
		if (!sharesBasisWithSystem(dim)) {
			// The parent's inverse chain comes first and from-global comes last, reversing
			// getForwardChain.
			if (!sharesFrameTypeWithSystem(dim)) {
				result.addAll(getParentDim().getInverseChain(dim));
				result.add(getMovingInverseVar());
			} else {
				if (!dim.hasForwardTransform()) {
					result.add(dim.getToGlobalVar());
				}
			}
			if (!hasForwardTransform()) {
				result.add(getFromGlobalVar());
			}
		}
		return result;
	}

	/**
	 * Compute a symbolic Jacobian valid to go from this frame to a target
	 * frame. This is simply the change in unit vector magnitudes due to a
	 * change of coordinate system.
	 * 
	 * @param dim
	 *            The target geometry frame for which the Jacobian is desired.
	 * @return The Jacobian going from "this" spatial frame to target
	 *         geometrical frame.
	 */
	@Override
	public SymbolicTensor getJacobianTo(AbstractDim dim) {
		// No need to do anything if we are transforming to the same frame
		if (sharesBasisWithSystem(dim))
			return new SymbolicTensor("1");
		// The unit forward variable enters uninverted here, unlike in FrameSDim. Across frame
		// types it is multiplied by the moving unit variable and then by the parent's Jacobian,
		// which is computed recursively.
		SymbolicTensor result = hasForwardTransform() ? new SymbolicTensor("1")
				: getUnitForwardVar();
		if (!sharesFrameTypeWithSystem(dim)) {
			result = result.multiply(getMovingUnitVar()).multiply(
					getParentDim().getJacobianTo(dim));
		} else {
			if (!dim.hasForwardTransform()) {
				result = result.multiply(dim.getUnitForwardVar()
						.inverse());
			}
		}
		return result;
	}

}
