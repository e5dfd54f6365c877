/*
 * Model entity that can apply itself to a model and later update it, given the mode and the owning
 * physics feature.
 */
package com.zentaria.applapi;

import com.zentaria.model.internal.physics.PhysicsFeature;

public interface ModelContributor extends ModelEntity2 {
   void applyModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature);

   void updateModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature);
}
