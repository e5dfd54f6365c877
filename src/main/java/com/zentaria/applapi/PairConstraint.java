package com.zentaria.applapi;

import com.zentaria.model.internal.physics.PhysicsFeature;

/**
 * A generic pair constraint.
 */
public interface PairConstraint extends ModelEntity2 {

  /**
   * Applies this pair constraint to the model.
   * 
   * @param model
   *          The entire model.
   * @param mode
   *          The current appl mode.
   * @param feature
   *          The corresponding physics feature
   */
  void applyConstraint(Appl2Model model, BaseApplMode mode, PhysicsFeature feature);

}
