/*
 * Base class for coordinate-system dimension objects. Its defaults describe a fixed, non-axial,
 * non-moving system whose transforms to and from the global system are 3x3 identity tensors tagged
 * with this object, and whose chain and Jacobian methods throw until a subclass overrides them.
 * Subclasses supply the type, the coordinate names and the label; equality, the radial axis and
 * frameMap build on those. The selection and match tag are mutable per-instance state.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractDim implements ISDim {
  
  /**
   * Starts empty and is returned by getMatchTag. Both withMatchTag and setMatchTag overwrite it on
   * this instance.
   */
  protected String matchTag = "";
  
  /**
   * Optional selection of the system; null if none is set.
   */
  protected Selection selection = null;

  public abstract String getTypeName();

  public abstract SDimType getType();

  public abstract String[] getCoordNames();
  
  public NamedFieldBuilder getSystemLabel(StudyFeature sf) {
    return null;
  }

  /**
   * Checks run from cheapest to most specific: coordsys tag, coordinate names, axial flag, then
   * for axial systems only the parent's coordinate names and the resolved labels. A non-ISDim
   * argument falls back to Object identity.
   */
  @Override
  public final boolean equals(Object otherObj) {
    if (otherObj instanceof ISDim) {
      ISDim other = (ISDim) otherObj;
      // An ISDim from any other hierarchy is never equal, even with matching names.
      if (!(other instanceof AbstractDim)) {
        return false;
      }
      if (this == other) {
        return true;
      }
      if (!sharesBasisWithSystem(other)) {
        return false;
      }
      if (!Arrays.equals(this.getCoordNames(), other.getCoordNames())) {
        return false;
      }
      if (this.isAxial() != ((AbstractDim) other).isAxial()) {
        return false;
      }
      // For non-axial systems, a matching tag, matching names and the same axial flag are enough.
      if (!this.isAxial()) {
        return true;
      }
      if (!Arrays.equals(
          this.getParentDim().getCoordNames(), 
          ((AbstractDim) other).getParentDim().getCoordNames())) {
        return false;
      }
      // A null label counts as the empty string, so a null label and a label that resolves "" to
      // "" compare equal.
      NamedFieldBuilder t1 = this.getSystemLabel((StudyFeature) null);
      NamedFieldBuilder t2 = ((AbstractDim) other).getSystemLabel((StudyFeature) null);
      return (t1 == null ? "" : t1.resolve("")).equals(t2 == null ? "" : t2.resolve(""));
    } else {
      return super.equals(otherObj);
    }
  }

  @Override
  public final int getNSDims() {
    return this.getType().getNSDim();
  }

  @Override
  public final String getRadialAxis() {
    // For axisymmetric types the type picks the radial coordinate by index, and the label, if any,
    // resolves it. With names {"r","phi","z"} and index 0, an unlabeled system returns "r". Other
    // types return "1".
    if (this.getType().isAxi()) {
      NamedFieldBuilder t = this.getSystemLabel((StudyFeature) null);
      String fieldExpr = this.getCoordNames()[this.getType().getRadialAxisInd()];
      if (t != null) {
        return t.resolve(fieldExpr);
      }
      return fieldExpr;
    } else {
      return "1";
    }
  }
  
  /**
   * Decides the first step of equals and the empty-chain case in subclasses, so overriding
   * getCoordsysTag changes both.
   */
  public boolean sharesBasisWithSystem(ISDim other) {
    return this.getCoordsysTag().equals(other.getCoordsysTag());
  }
  
  public boolean sharesFrameTypeWithSystem(ISDim other) {
    return true;
  }
  
  public String getCoordsysTag() {
    return "";
  }

  /**
   * All systems are defined on all frame types.
   */
  public boolean isDefinedOnFrameType(FrameType ft) {
    return true;
  }

  /**
   * All bases are fixed.
   */
  public boolean isFixedBasis() {
    return true;
  }
  
  public AbstractDim getOwnerDim() {
    return this;
  }

  /**
   * Defaults to the owner, which defaults to this, so a base instance is its own parent. Axial
   * equality compares parents' names.
   */
  public AbstractDim getParentDim() {
    return this.getOwnerDim();
  }

  /**
   * Ignores this instance's state and always builds a new GlobalCoordsys from the arguments.
   */
  public AbstractDim createDim(Coordsys coordsys, FrameType ft) { 
    // Both non-axial and axial coordinate systems attach to GlobalCoordsys
    return new GlobalCoordsys(coordsys, ft);
  }

  public boolean isAxial() {
    return false;
  }

  public boolean hasMovingBasis() {
    return false;
  }

  public boolean isAxialMoving() {
    return (this.isAxial() && this.hasMovingBasis()) ? true : false;
  }
  
  public boolean hasForwardTransform() {
    return true;
  }

  public boolean hasInverseTransform() {
    return true;
  }

  public boolean isInvertible() {
    return (this.hasForwardTransform() && this.hasInverseTransform()) ? true : false;
  }

  /**
   * Throws only for an axial system without a forward transform. With the base defaults (forward
   * transform present), it always returns the identity.
   */
  public SymbolicTensor getToGlobalVar() {
    if (this.isAxial() && !this.hasForwardTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }

  /**
   * Uses the same forward-transform guard as getToGlobalVar, not the inverse-transform one.
   */
  public SymbolicTensor getFromGlobalVar() {
    if (this.isAxial() && !this.hasForwardTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }

  public SymbolicTensor getUnitForwardVar() {
    if (this.isAxial() && !this.hasForwardTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return new SymbolicTensor("1");
  }

  /**
   * The moving-basis getters throw only when a moving basis lacks an inverse transform.
   */
  public SymbolicTensor getMovingVar() {
    if (this.hasMovingBasis() && !this.hasInverseTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }

  public SymbolicTensor getMovingInverseVar() {
    if (this.hasMovingBasis() && !this.hasInverseTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }

  public SymbolicTensor getMovingUnitVar() {
    if (this.hasMovingBasis() && !this.hasInverseTransform()) {
      throw new RuntimeException("Transform_not_defined");
    }
    return new SymbolicTensor("1");
  }

  /**
   * The chains and the Jacobian have no base implementation. frameMap calls getForwardChain on the
   * target frame, so any frame returned by frameDim must override it.
   */
  public List<SymbolicTensor> getForwardChain(AbstractDim other) {
    throw new RuntimeException("Transform_not_defined");
  }

  public List<SymbolicTensor> getInverseChain(AbstractDim other) {
    throw new RuntimeException("Transform_not_defined");
  }

  public SymbolicTensor getJacobianTo(AbstractDim other) {
    throw new RuntimeException("Transform_not_defined");
  }

  @Override
  public FrameType getFrameType() {
    return FrameType.geometry;
  }

  @Override
  public boolean isMovingFrame() {
    return false;
  }

  @Override
  public String getMeshTime() {
    return "t";
  }

  /**
   * Map taking components in this system to the geometry frame.
   */
  public SymbolicTensor geometryTransform() {
    return this.frameMap(FrameType.geometry);
  }

  /**
   * Map taking components in this system to the material frame.
   */
  public SymbolicTensor materialTransform() {
    return this.frameMap(FrameType.material);
  }

  /**
   * The 3x3 map from this system to the frame of the given type, composed
   * from the forward chain of that frame; the identity without a frame.
   */
  protected SymbolicTensor frameMap(FrameType ft) {
    // Starts from the identity and right-multiplies chain elements from last to first, giving
    // I·c[n-1]·…·c[0]. With frameDim returning null, as in the base, geometryTransform and
    // materialTransform are the identity.
    SymbolicTensor result = VariableUtils.identityMatrix(3, new AbstractDim[]{this});
    AbstractDim target = this.frameDim(ft);
    if (target != null) {
      List<SymbolicTensor> chain = target.getForwardChain(this);
      for (int i = chain.size() - 1; i >= 0; i--) {
        result = result.matrixProduct(chain.get(i), 0);
      }
    }
    return result;
  }

  /**
   * The frame of the given type that this system lives in; null if none.
   */
  protected AbstractDim frameDim(FrameType ft) {
    return null;
  }

  /**
   * A three-component zero vector in this system. The second constructor argument is passed as
   * null.
   */
  public SymbolicTensor getZeroVar() {
    String coeffStr[] = new String[3];
    Arrays.fill(coeffStr, "0");
    return new SymbolicTensor(this, null, coeffStr);
  }

  public SymbolicTensor getLocalTransformVar() {
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }

  public SymbolicTensor getGlobalTransformVar() {
    return VariableUtils.identityMatrix(3, new AbstractDim[]{this});
  }
  
  
  public boolean hasSelection() {
    if(selection!=null)
      return true;
    return false;
  }

  /**
   * The stored selection, possibly null, is handed to SelectionUtils together with the requested
   * dimension.
   */
  public Selection getSelection(int dim) {
    return SelectionUtils.selectionAtDimension(selection,dim);
  }

  public void setSelection(Selection selection) {
    this.selection=selection;
  }
  
  /**
   * Mutates and returns the same instance rather than a copy, so setMatchTag also changes the
   * receiver.
   */
  public AbstractDim withMatchTag(String match) {
    this.matchTag = match;     
    return this;
    
  }

  @Override
  public String getMatchTag() {
    return matchTag;
  }

  @Override
  public ISDim setMatchTag(String match) {
    return withMatchTag(match);
  }
  
}
