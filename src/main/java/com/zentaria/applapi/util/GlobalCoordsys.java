/*
 * Represents the global frame as a coordinate dimension that owns itself, with identity transforms
 * to and from global and a unit scale of "1". When another dimension has a different frame type,
 * chains and Jacobians pass through a parent RootDim that is rebuilt on each call. The parent
 * copies this system's match tag and selection. The recursion ends in that parent's own chain
 * methods.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;

import java.util.ArrayList;
import java.util.List;

public class GlobalCoordsys extends CoordSysDimension {

	public GlobalCoordsys(Coordsys coordSys, FrameType frameType) {
		super(coordSys, frameType);
	}
	
	@Override
	public AbstractDim getOwnerDim() {
		return this;
	}
	
	@Override
	public AbstractDim getParentDim() {
		// A new RootDim is built each time, so callers never share one parent instance.
		AbstractDim root = new RootDim(getCoordsys(), getFrameType());
		root.withMatchTag(matchTag);
		root.setSelection(selection);
		return root;
	}
	
	@Override
	public AbstractDim createDim(Coordsys coordSys, FrameType frameType) {
		// Only a request for this same tag on a supported frame type succeeds; any other request
		// throws, since this system's scaling is fixed.
		if (coordSys.tag().equals(getCoordsys().tag()) && isDefinedOnFrameType(frameType)) {
			return this;
		} else {			
			throw new RuntimeException("Cannot_create_a different_scaled_system:_scaling_already_defined.");
		}
	}
	
	@Override
	public String[] getCoordNames() {
		return getFrame().coord();
	}
	
	@Override
	public String getCoordsysTag() {
		return "#Global";
	}
	
	@Override
	public boolean isFixedBasis() {
		return true;
	}
	
	@Override
	public boolean hasForwardTransform() {
		return true;
	}
	
	@Override
	public boolean hasInverseTransform() {
		return false;
	}
	
    @Override
	public SymbolicTensor getToGlobalVar() {
    	// A 3x3 identity whose only frame is this system.
    	return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
    }
    
    @Override
	public SymbolicTensor getFromGlobalVar() {
    	return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
    }
    
    @Override
	public SymbolicTensor getUnitForwardVar() {
    	return new SymbolicTensor("1");
    }
	
    @Override
	public SymbolicTensor getMovingVar() {
		// Uses the superclass transform rather than this class's identity override, then relabels
		// it from owner to parent frame.
		SymbolicTensor var = super.getToGlobalVar();
		var.setFrames(new AbstractDim[]{getOwnerDim(),getParentDim()});
		return var;
	}
	
    @Override
	public SymbolicTensor getMovingInverseVar() {
		SymbolicTensor var = super.getFromGlobalVar();
		var.setFrames(new AbstractDim[]{getParentDim(),getOwnerDim()});
		return var;
	}
	
    @Override
	public SymbolicTensor getMovingUnitVar() {
		return super.getUnitForwardVar();
	}
	
	@Override
	public List<SymbolicTensor> getForwardChain(AbstractDim dim) {
		List<SymbolicTensor> chain = new ArrayList<SymbolicTensor>();		
		if (!sharesBasisWithSystem(dim)) {
			if (!sharesFrameTypeWithSystem(dim)) {
				chain.add(getMovingVar());
				chain.addAll(getParentDim().getForwardChain(dim));
			} else if (!dim.hasForwardTransform()) {
        		chain.add(dim.getFromGlobalVar());
        	}
		}
		return chain;
	}
	
	@Override
	public List<SymbolicTensor> getInverseChain(AbstractDim dim) {
		List<SymbolicTensor> chain = new ArrayList<SymbolicTensor>();		
		if (!sharesBasisWithSystem(dim)) {
			if (!sharesFrameTypeWithSystem(dim)) {
				// The mirror of getForwardChain, with the parent's chain first and the moving
				// inverse last.
				chain.addAll(getParentDim().getInverseChain(dim));
				chain.add(getMovingInverseVar());
			} else if (!dim.hasForwardTransform()) {
				chain.add(dim.getToGlobalVar());
        	}
		}
		return chain;
	}
	
	@Override
	public SymbolicTensor getJacobianTo(AbstractDim dim) {
		if (sharesBasisWithSystem(dim)) {
			return new SymbolicTensor("1");
		}
		else if (!sharesFrameTypeWithSystem(dim)) {
			// Recurses through the parent and multiplies by the moving unit factor.
			return getParentDim().getJacobianTo(dim).multiply(getMovingUnitVar());
        } else if (!dim.hasForwardTransform()) {
        	return dim.getUnitForwardVar().inverse();
        } else {
        	return new SymbolicTensor("1");
        }
	}
	
}
