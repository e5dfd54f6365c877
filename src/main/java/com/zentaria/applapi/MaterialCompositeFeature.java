/*
 * Composite feature fixed to the material frame: it reports FrameType.material and returns one
 * scaling spatial dimension computed for that frame. It does not require equal value specs from
 * each sub-feature.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;

public abstract class MaterialCompositeFeature extends CompositeApplFeature {
   public MaterialCompositeFeature(ResourceDataBase rdb, MultiphysicsMode multiphysicsMode, ApplFeatureBase... feats) {
      super(rdb, multiphysicsMode, feats);
   }

   public MaterialCompositeFeature(String name, String descr, String applFeatureID, MultiphysicsMode multiphysicsMode, ApplFeatureBase... feats) {
      super(name, descr, applFeatureID, multiphysicsMode, feats);
   }

   @Override
   public FrameType getFrameType(BaseApplMode owner) {
      return FrameType.material;
   }

   @Override
   public AbstractDim[] getValueSpecs(PhysicsFeature fea) {
      return new AbstractDim[]{PhysicsApiUtil.getScalingSpatialDim(fea, FrameType.material)};
   }
}
