/*
 * A ScaledCoordSysDim built with the same coordsys twice, labelled "root.", which is its own
 * parent and is always invertible. It swaps the superclass's to- and from-global tensors and
 * builds conversion chains and Jacobians to another system: nothing for the same basis, global-hop
 * tensors within one frame type, and delegation to a FrameSDim on its frame otherwise.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.StudyFeature;

import java.util.ArrayList;
import java.util.List;

public class RootDim extends ScaledCoordSysDim {
  public RootDim(Coordsys coordsys, FrameType ft) {
    super(coordsys, coordsys, ft);
  }

  @Override
  public NamedFieldBuilder getSystemLabel(StudyFeature sf) {
    return new ScopedNameBuilder("root.");
  }

  @Override
  public AbstractDim getParentDim() {
    return this;
  }

  @Override
  public boolean isInvertible() {
    return true;
  }

  @Override
  public SymbolicTensor getToGlobalVar() {
    // Takes the superclass from-global tensor and relabels it as mapping this system to its owner.
    // getFromGlobalVar mirrors this with the superclass to-global tensor.
    SymbolicTensor result = super.getFromGlobalVar();
    result.setFrames(new AbstractDim[]{this, this.getOwnerDim()});
    return result;
  }

  @Override
  public SymbolicTensor getFromGlobalVar() {
    SymbolicTensor result = super.getToGlobalVar();
    result.setFrames(new AbstractDim[]{this.getOwnerDim(), this});
    return result;
  }

  @Override
  public SymbolicTensor getUnitForwardVar() {
    // The inverse of the superclass unit factor, matching the swapped to- and from-global tensors.
    return super.getUnitForwardVar().inverse();
  }

  @Override
  public List<SymbolicTensor> getForwardChain(AbstractDim other) {
    List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
    if (this.sharesBasisWithSystem(other)) {
      return result;
    }
    // In list order: this system to global (only when this lacks a forward transform), then global
    // to other (only when other lacks one). The list may be empty.
    if (this.sharesFrameTypeWithSystem(other)) {
      if (!this.hasForwardTransform()) {
        result.add(this.getToGlobalVar());
      }
      if (!other.hasForwardTransform()) {
        result.add(other.getFromGlobalVar());
      }
    } else {
      result.addAll(new FrameSDim(getFrame()).getForwardChain(other));
      if (result.size() > 0) {
        // The frame chain starts from the frame, so its first tensor's source is retagged as this
        // system; its target is kept.
        result.get(0).setFrames(new AbstractDim[]{this, result.get(0).getFrame(1)});
      }
    }
    return result;
  }

  @Override
  public List<SymbolicTensor> getInverseChain(AbstractDim other) {
    List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
    if (this.sharesBasisWithSystem(other)) {
      return result;
    }
    if (this.sharesFrameTypeWithSystem(other)) {
      // Mirrors the forward chain: other to global first, then global to this.
      if (!other.hasForwardTransform()) {
        result.add(other.getToGlobalVar());
      }
      if (!this.hasForwardTransform()) {
        result.add(this.getFromGlobalVar());
      }
    } else {
      result.addAll(new FrameSDim(getFrame()).getInverseChain(other));
      if (result.size() > 0) {
        // The last tensor's target is retagged as this system.
        result.get(result.size() - 1).setFrames(new AbstractDim[]{
            result.get(result.size() - 1).getFrame(0), this});
      }
    }
    return result;
  }

  @Override
  public SymbolicTensor getJacobianTo(AbstractDim other) {
    if (this.sharesBasisWithSystem(other)) {
      return new SymbolicTensor("1");
    }
    if (this.sharesFrameTypeWithSystem(other)) {
      SymbolicTensor result;
      // Multiplies this system's unit factor (or 1) by the inverse of other's unit factor when
      // other lacks a forward transform.
      if (this.hasForwardTransform()) {
        result = new SymbolicTensor("1");
      } else {
        result = this.getUnitForwardVar();
      }
      if (!other.hasForwardTransform()) {
        result = result.multiply(other.getUnitForwardVar().inverse());
      }
      return result;
    } else {
      return new FrameSDim(getFrame()).getJacobianTo(other);
    }
  }
}
