package com.zentaria.applapi.util;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.StudyFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a spatial dimension based on a frame.
 */

public class FrameSDim extends AbstractDim {
	private SDimType sdimType;

	private Frame frame;

	private GeomSequence geomSequence;

	public FrameSDim(Frame fr) {
		this.geomSequence = fr.getGeom();
		// The dimension type is derived once, from the geometry sequence's dimension count and
		// axisymmetry. Later changes to the sequence are not reflected in it.
		this.sdimType = SDimType.settingsToType(geomSequence.getSdim(),
				geomSequence.isAxisymmetric());
		this.frame = fr;
	}

	public SDimType getType() {
		return sdimType;
	}

	/**
	 * @see com.zentaria.applapi.util.AbstractDim#getSystemLabel(com.zentaria.model.internal.StudyFeature)
	 */
	@Override
	public NamedFieldBuilder getSystemLabel(StudyFeature sf) {
		// The label is always the root scope, whatever study feature is passed.
		return new ScopedNameBuilder("root.");
	}

	/**
	 * Get the names of the coordinates of the underlying frame.
	 * 
	 * @return The coordinate names.
	 */
	public String[] getCoordNames() {
		// provide the global coord names
		return getFrame().coord();
	}

	private Frame getFrame() {
		return frame;
	}

	public String toString() {
		return sdimType.getNSDim() + "-dimensional FrameSDim on frame "
				+ this.frame;
	}

	/**
	 * An ISDim is said to share basis with this if it is on the same frame
	 * type and has a forward transform.
	 * 
	 * @param other
	 *            - frame dimension of which we will check whether it share the
	 *            same basis as this
	 * @return True if the target dimension shares the same basis set as this,
	 *         false otherwise
	 */
	@Override
	public boolean sharesBasisWithSystem(ISDim other) {
		// The cast requires other to be an AbstractDim. Because of short-circuiting it is reached
		// only when the frame types already match.
		if (sharesFrameTypeWithSystem(other)
				&& ((AbstractDim) other).hasForwardTransform()) {
			return true;
		}
		return false;
	}

	/**
	 * Get the unique tag that represents the coordinate system to which this
	 * spatial context belongs.
	 * 
	 * @return The associated coordsys tag. Global coords is represented as
	 *         "#Global".
	 * @see AbstractDim
	 */
	@Override
	public String getCoordsysTag() {
		// Every FrameSDim reports the same global tag, so frames are told apart by frame type and
		// not by this tag.
		return "#Global";
	}

	/**
	 * An ISDim shares frame type with this if it is on frame on same level in
	 * the frame hierarchy as this.
	 * 
	 * @param other
	 *            - frame dimension of which we will check whether it shares the
	 *            same frame type as this.
	 * @return True if the target dimension is defined on the same frame as this
	 */
	@Override
	public boolean sharesFrameTypeWithSystem(ISDim other) {
		return other.isDefinedOnFrameType(getFrameType());
	}

	/**
	 * Check if the SDim is defined on the same frame type as the input argument
	 * sDimType.
	 * 
	 * @param frameType
	 *            The frame type (material, spatial, geometry, mesh) that should
	 *            be compared with the type of this frame
	 * @return True if the frame is defined on the input frame type, false
	 *         otherwise
	 */
	@Override
	public boolean isDefinedOnFrameType(FrameType frameType) {
		// Frame types not listed here give false. A null frameType throws NullPointerException in
		// the enum switch.
		switch (frameType) {
		case mesh:
			return frame.isMeshFrame();
		case geometry:
			return frame.isGeometryFrame();
		case material:
			return frame.isMaterialFrame();
		case spatial:
			return frame.isSpatialFrame();
		}
		return false;
	}

	@Override
	public FrameType getFrameType() {
		return FrameType.getFrameType(frame);
	}

	/**
	 * Is the geometry represented by this spatial context axis-symmetric or not
	 * 
	 * @return Always true for a frame
	 *
	 */
	public boolean isAxial() {
		return true;
	}

	/**
	 * A frame always has a moving basis
	 */
	public boolean hasMovingBasis() {
		return true;
	}

	/**
	 * Collect a chain of variables that represent transformations from the
	 * current frame to a distinct target frame.
	 * 
	 * @param dim
	 *            The dimension to which a transformation is desired
	 * @return A list of ScopedVarContainers representing a generate
	 *         transformation from this frame to target frame.
	 */
	public List<SymbolicTensor> getForwardChain(AbstractDim dim) {
		List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
		// The chain is empty when the bases are shared. Otherwise its order is: frame transform,
		// then the target's moving inverse, then its from-global variable.
		if (!sharesBasisWithSystem(dim)) {
			// Either there is a transform between frames, or the transform
			// stays within one frame.
			if (VariableUtils.framesDiffer(getFrameType(),
					dim.getFrameType(), geomSequence)) {
				result.add(frameTransform(getFrameType(), dim.getFrameType(),
						geomSequence));
				// The target's own transforms are appended only when it is not invertible. Each
				// one is skipped when the target reports that it already has that transform.
				if (!dim.isInvertible()) {
					if (!dim.hasInverseTransform()) {
						result.add(dim.getMovingInverseVar());
					}
					if (!dim.hasForwardTransform())
						result.add(dim.getFromGlobalVar());
				}
			} else {
				if (!dim.hasForwardTransform())
					result.add(dim.getFromGlobalVar());
			}
		}
		return result;
	}

	/**
	 * Collect a chain of variables that represent transformations from the
	 * current frame to a distinct target frame.
	 * 
	 * @param dim
	 *            The dimension to which a transformation is desired
	 * @return A list of ScopedVarContainers representing a generate
	 *         transformation from this frame to target frame.
	 */
	public List<SymbolicTensor> getInverseChain(AbstractDim dim) {
		List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
		// This mirrors getForwardChain in reverse order: the target's to-global and moving
		// variables come first, and the frame transform comes last.
		if (!sharesBasisWithSystem(dim)) {
			// Either there is a transform between frames, or the transform
			// stays within one frame.
			if (VariableUtils.framesDiffer(getFrameType(),
					dim.getFrameType(), geomSequence)) {
				if (!dim.isInvertible()) {
					if (!dim.hasForwardTransform()) {
						result.add(dim.getToGlobalVar());
					}
					if (!dim.hasInverseTransform()) {
						result.add(dim.getMovingVar());
					}
				}
				// The transform runs from the target's frame back to this frame, the opposite
				// direction of getForwardChain.
				result.add(frameTransform(dim.getFrameType(),
						this.getFrameType(), geomSequence));
			} else {
				if (!dim.hasForwardTransform())
					result.add(dim.getToGlobalVar());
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
	public SymbolicTensor getJacobianTo(AbstractDim dim) {
		// No need to do anything if we are transforming to the same frame
		if (sharesBasisWithSystem(dim))
			return new SymbolicTensor("1");
		else {
			// Remember that this is the independent transform,
			// we need to invert wrt. dim
			// (inv(Ms*Ds)
			SymbolicTensor result = dim.hasForwardTransform() ? (new SymbolicTensor(
					"1"))
					: (dim.getUnitForwardVar().inverse());
			// The jacobian associated only with a change of frame is required
			// when the spatial frames differ.
			if (VariableUtils.framesDiffer(getFrameType(),
					dim.getFrameType(), geomSequence)) {
				// The target's moving unit variable is inverted here only when the target has no
				// inverse transform of its own.
				if (!dim.hasInverseTransform()) {
					result = result.multiply(dim.getMovingUnitVar()
							.inverse());

				}
				// Multiply with the determinant of the frame transform
				VariableDataBase var = VariableUtils.determinantTransform(
						dim.getFrameType(), getFrameType());
				// The determinant variable is scoped like the frame transform, from the target's
				// frame to this frame.
				NamedFieldBuilder varCtx = VariableUtils.transformScope(
						dim.getFrameType(), getFrameType(), geomSequence);

				result = result.multiply(new SymbolicTensor(varCtx, var.name()));
			}
			return result;
		}
	}

	/**
	 * Helper method to create a frame transform
	 * 
	 * @param from
	 *            The original frame
	 * @param to
	 *            The target frame
	 * @param seq
	 *            The geometry sequence
	 * @return a frame transform as {@link SymbolicTensor}
	 */
	private static SymbolicTensor frameTransform(FrameType from, FrameType to,
			GeomSequence seq) {
		VariableDataBase var = VariableUtils.forwardTransform(from, to);
		NamedFieldBuilder varCtx = VariableUtils.transformScope(from, to, seq);
		// The tensor is always built on a 3-dimensional coordinate system, whatever the geometry's
		// dimension, and is then expanded out of plane.
		SymbolicTensor result = new SymbolicTensor(new NDimCoordsys(3),
				varCtx, var.name(), SymbolicTensor.MATRIX_DIMS);
		// The frames are recorded as [from, to], with a new FrameSDim built for each on every
		// call.
		result.setFrames(new AbstractDim[] { new FrameSDim(from.getFrame(seq)),
				new FrameSDim(to.getFrame(seq)) });
		result.setFlag(0, true);
		return VariableUtils.expandOutOfPlane(result);
	}

	@Override
	protected AbstractDim frameDim(FrameType ft) {
		return new FrameSDim(ft.getFrame(geomSequence));
	}

	/**
	 * A FrameSDim is on a moving frame unless its frame is the mesh frame.
	 */
	@Override
	public boolean isMovingFrame() {
		// Only the mesh frame counts as static. Spatial, material and geometry frames are all
		// treated as moving.
		return !getFrame().isMeshFrame();
	}

	/**
	 * Return the mesh time of the geometry sequence of this frame.
	 */
	@Override
	public String getMeshTime() {
		return SDimType.getMeshTime(geomSequence);
	}

	/**
	 * Return a zero variable of the same dimensionality as the moving variable,
	 * if the coordsysDimDesc lives on a moving frame. By default, we construct
	 * a static time derivative of the coordinate system.
	 * 
	 * @return A {@link SymbolicTensor} representing a zero meant to be computed
	 *         as the mesh velocity.
	 */
	@Override
	public SymbolicTensor getZeroVar() {
		// A static frame uses the superclass zero. A moving frame returns the partial derivative
		// of its coordinates with respect to mesh time, which is zero for a static configuration.
		if (!isMovingFrame())
			return super.getZeroVar();
		else {
			// If the frame is a moving frame, we can generate a mesh velocity
			// by constructing a coordinate system variable and a partial
			// derivative wrt. the mesh time.
			SymbolicTensor coordsVar = VariableUtils.newCoordVariable(this, false);
			// The time variable is unscoped, because a null scope is passed.
			SymbolicTensor timeVar = new SymbolicTensor(null, getMeshTime());
			return coordsVar.partialDerivative(timeVar);
		}
	}

	/**
	 * All frame themself have unique names
	 * @return the tag of the frame
	 */
	public String getTypeName() {
		return frame.tag();
	}

	/**
	 * Frame should check for invalid frame coordinatesystems ans Geometry
	 * sequences
	 */
	public boolean isInvalid() {
		// A null frame or sequence by itself does not make this invalid. Only a non-null one that
		// reports cdoInvalid does.
		return (frame != null && frame.cdoInvalid())
				|| (geomSequence != null && geomSequence.cdoInvalid());
	}

}
