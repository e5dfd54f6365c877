/*
 * Wraps a model coordinate system as an AbstractDim so symbolic transforms between it and other
 * systems can be built. It keeps only the model and the coordinate-system tag, looks the Coordsys
 * up again on every getCoordsys call, and fixes a frame type at construction. Transform variables
 * come from the system's operation cast to CoordVariableFactory. The chain and Jacobian methods
 * step from this system to the FrameSDim it is defined on and recurse there until the target's
 * basis is reached.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.coord.CoordVariableFactory;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.operations.CoordsysID;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for manipulating with Coordsys instance more easily.
 * 
 * @see Coordsys
 */
public class CoordSysDimension extends AbstractDim {

	private SDimType sdimType;
	private String coordsysTag;
	protected Model model;
	private FrameType frameType;

	public CoordSysDimension(final Coordsys c, final FrameType localType) {
		final GeomSequence geom = c.getGeom();
		sdimType = SDimType.settingsToType(geom.getSdim(),
				geom.isAxisymmetric());
		this.model = c.getModel();
		this.coordsysTag = c.tag();
		// The stored frame property is used only for absolute systems per their operation ID;
		// otherwise the caller's localType is kept, which may be null.
		if (c.hasProperty(CoordsysProperty.FRAME_TYPE.getName())
				&& CoordsysID.valueOf(c.getOperationID()).isAbsoluteSystem()) {
			// Absolute systems take the frame type from their own property
			frameType = FrameType.valueOf(c.getString(CoordsysProperty.FRAME_TYPE.getName()));
		} else {
			frameType = localType;
		}
	}

	public CoordSysDimension(Coordsys c) {
		// Leaves frameType null, so getFrame, isMovingFrame, getOwnerDim and the
		// transform-variable getters throw for such an instance.
		this(c, null);
	}

	@Override
	public NamedFieldBuilder getSystemLabel(StudyFeature sf) {
		return VariableUtils.scopeForCoordSys(sf, getCoordsys());
	}

	public String[] getCoordNames() {
		return getCoordsys().coord();
	}

	@Override
	public boolean isAxial() {
		return true;
	}

	@Override
	public boolean hasForwardTransform() {
		return false;
	}

	@Override
	public boolean hasMovingBasis() {
		return true;
	}

	/**
	 * Returns a dimension for the frame this coordinate system is defined on.
	 */
	@Override
	public AbstractDim getOwnerDim() {
		// A fresh FrameSDim on each call, carrying over this dimension's match tag and selection.
		final AbstractDim f = new FrameSDim(getFrame());
		f.withMatchTag(matchTag);
		f.setSelection(selection);
		return f;
	}

	@Override
	public AbstractDim createDim(Coordsys dependent, FrameType ft) {
		final AbstractDim a = new ScaledCoordSysDim(getCoordsys(), dependent,
				ft);
		a.withMatchTag(matchTag);
		a.setSelection(selection);
		return a;
	}

	public SDimType getType() {
		return sdimType;
	}

	@Override
	public String toString() {
		// E.g. coordinates r, z on a frame with R, Z yield "2-dimensional CoordSysSDim with public
		// coordinates r, z, and frame coordinates R, Z"; the frame part is dropped when frameType
		// is null.
		String s = sdimType.getNSDim() + "-dimensional CoordSysSDim with public coordinates ";
		for (int i = 0; i < getCoordsys().coord().length; i++) {
			if (i > 0) {
				s += ", ";
			}
			s += getCoordsys().coord()[i];
		}
		if (frameType != null) {
			s += ", and frame coordinates ";
			for (int i = 0; i < getFrame().coord().length; i++) {
				if (i > 0) {
					s += ", ";
				}
				s += getFrame().coord()[i];
			}
		}
		return s;
	}

	@Override
	public boolean sharesBasisWithSystem(ISDim a) {
		// Both the frame type and the coordinate-system tag must agree.
		return sharesFrameTypeWithSystem(a)
				&& getCoordsysTag().equals(a.getCoordsysTag());
	}

	@Override
	public String getCoordsysTag() {
		return coordsysTag;
	}

	@Override
	public boolean sharesFrameTypeWithSystem(ISDim a) {
		return a.isDefinedOnFrameType(getFrameType());
	}

	@Override
	public boolean isDefinedOnFrameType(FrameType ft) {
		// Frame equality is decided by VariableUtils.framesDiffer against this system's geometry.
		return !VariableUtils.framesDiffer(getFrameType(), ft, getCoordsys()
				.getGeom());
	}

	@Override
	public SymbolicTensor getToGlobalVar() {
		// The tensor maps this system to its owner frame, so its frames are set to (this, owner).
		if ((coordsysTag != null) && (frameType != null)) {
			final CoordVariableFactory cvf = (CoordVariableFactory) getCoordsys()
					.getOperation();
			final SymbolicTensor ret = cvf.toLocalVariable(this);
			ret.setFrames(new AbstractDim[] { this, getOwnerDim() });
			return ret;
		} else {
			throw new RuntimeException(
					"No frame defined, can be a 0D SDim object");
		}
	}

	@Override
	public SymbolicTensor getFromGlobalVar() {
		if ((coordsysTag != null) && (frameType != null)) {
			final CoordVariableFactory cvf = (CoordVariableFactory) getCoordsys()
					.getOperation();
			final SymbolicTensor ret = cvf.toGlobalVariable(this);
			// Frames are in reverse order to getToGlobalVar: owner frame first, then this system.
			ret.setFrames(new AbstractDim[] { getOwnerDim(), this });
			return ret;
		} else {
			throw new RuntimeException(
					"No frame defined, can be a 0D SDim object");
		}
	}

	@Override
	public SymbolicTensor getUnitForwardVar() {
		if (coordsysTag != null) {
			final CoordVariableFactory cvf = (CoordVariableFactory) getCoordsys()
					.getOperation();
			return cvf.toNormalVariable(this);
		} else {
			return getFromGlobalVar().determinant();
		}
	}

	@Override
	public List<SymbolicTensor> getForwardChain(AbstractDim target) {
		final List<SymbolicTensor> chain = new ArrayList<SymbolicTensor>();

		// If this system differs from the target but its owner frame shares the target's basis,
		// the chain is just [toGlobal]; otherwise the owner's chain follows, listing transforms
		// from this system outward.
		if (sharesBasisWithSystem(target)) {
			// Already there...chain is empty
		} else {
			// Not there yet, add this to chain
			if (!hasForwardTransform()) {
				chain.add(getToGlobalVar());
			}

			// Get next in chain
			if (!getOwnerDim().sharesBasisWithSystem(target)) {
				chain.addAll(getOwnerDim().getForwardChain(target));
			}
		}
		return chain;
	}

	@Override
	public List<SymbolicTensor> getInverseChain(AbstractDim target) {
		final List<SymbolicTensor> chain = new ArrayList<SymbolicTensor>();

		if (sharesBasisWithSystem(target)) {
			// Already there...chain is empty
		} else {
			// Get next in chain
			if (!getOwnerDim().sharesBasisWithSystem(target)) {
				// Owner links come first and this system's from-global variable last, the reverse
				// of getForwardChain.
				chain.addAll(getOwnerDim().getInverseChain(target));
			}
			// Not there yet, add this to chain
			if (!hasForwardTransform()) {
				chain.add(getFromGlobalVar());
			}
		}
		return chain;
	}

	@Override
	public SymbolicTensor getJacobianTo(AbstractDim target) {
		if (sharesBasisWithSystem(target)) {
			// Identity when no change of basis is needed.
			return new SymbolicTensor("1");
		} else {
			SymbolicTensor ret;
			if (hasForwardTransform()) {
				ret = new SymbolicTensor("1");
			} else {
				// add the Jacobian of this system explicitly
				ret = getUnitForwardVar();
			}
			// The owner's Jacobian is multiplied in only while the owner still differs from the
			// target's basis.
			if (!getOwnerDim().sharesBasisWithSystem(target)) {
				ret = ret.multiply(getOwnerDim().getJacobianTo(target));
			}
			return ret;
		}
	}

	/**
	 * Local transform variable of the coordinate system, with both frames set
	 * to this system.
	 */
	@Override
	public SymbolicTensor getLocalTransformVar() {
		if ((coordsysTag != null) && (frameType != null)) {
			final CoordVariableFactory cvf = (CoordVariableFactory) getCoordsys()
					.getOperation();
			final SymbolicTensor ret = cvf.toLocalVariable(this);
			final AbstractDim[] frames = ret.getFrames();
			// Both frame entries become this system, unlike getToGlobalVar, which uses this and
			// the owner.
			frames[0] = this;
			frames[1] = this;
			return ret;
		} else {
			throw new RuntimeException(
					"No frame defined, can be a 0D SDim object");
		}
	}

	/**
	 * Global transform variable of the coordinate system, with both frames
	 * set to this system.
	 */
	@Override
	public SymbolicTensor getGlobalTransformVar() {
		if ((coordsysTag != null) && (frameType != null)) {
			final CoordVariableFactory cvf = (CoordVariableFactory) getCoordsys()
					.getOperation();
			final SymbolicTensor ret = cvf.toGlobalVariable(this);
			final AbstractDim[] frames = ret.getFrames();
			frames[0] = this;
			frames[1] = this;
			return ret;
		} else {
			throw new RuntimeException(
					"No frame defined, can be a 0D SDim object");
		}
	}

	@Override
	public FrameType getFrameType() {
		return frameType;
	}

	@Override
	public boolean isMovingFrame() {
		// Any frame other than the mesh frame counts as moving.
		return !getFrame().isMeshFrame();
	}

	@Override
	public String getMeshTime() {
		return SDimType.getMeshTime(getCoordsys().getGeom());
	}

	@Override
	public SymbolicTensor getZeroVar() {
		if (!isMovingFrame()) {
			return super.getZeroVar();
		}
		// On a moving frame the zero variable is the partial derivative of the coordinate variable
		// with respect to mesh time.
		return VariableUtils.newCoordVariable(this, false).partialDerivative(
				new SymbolicTensor(null, getMeshTime()));
	}

	public Coordsys getCoordsys() {
		// Resolved by tag on every call; isInvalid reports whether the tag still exists.
		return model.coordSystem(coordsysTag);
	}

	protected Frame getFrame() {
		if (frameType != null) {
			return frameType.getFrame(this.getCoordsys().getGeom());
		} else {
			throw new RuntimeException(
					"No frame defined for this coordinate system");
		}
	}

	@Override
	protected AbstractDim frameDim(FrameType ft) {
		return new FrameSDim(ft.getFrame(getCoordsys().getGeom()));
	}

	@Override
	public boolean isFixedBasis() {
		return getCoordsys().isOrthonormal();
	}

	@Override
	public String getTypeName() {
		// For tag sys1 this gives s.sys1.
		return "s." + coordsysTag;
	}

	/**
	 * Checks whether this object has a corresponding Coordsys in the model. If
	 * not, it cannot be used and this method returns true.
	 * 
	 */
	public boolean isInvalid() {
		if (model.cdoInvalid()
				|| !model.coordSystem().hasTag(coordsysTag)) {
			return true;
		} else {
			return false;
		}
	}
}
