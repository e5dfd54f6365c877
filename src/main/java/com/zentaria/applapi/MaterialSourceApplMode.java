/*
 * Base for source features in the material frame. Each reports the material frame for any
 * application mode, and a single value spec: the spatial coordinate dimension of the feature in
 * that frame.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

public abstract class MaterialSourceApplMode extends ApplFeatureBase {
  public MaterialSourceApplMode(ResourceDataBase metaData, BaseApplMode appl) {
    super(metaData, appl);
  }

  public MaterialSourceApplMode(String name, String description, String shortName, BaseApplMode bam)
      throws FlException {
    super(name, description, shortName, bam);
  }

  @Override
  public AbstractDim[] getValueSpecs(PhysicsFeature pfd) {
    return new AbstractDim[] {PhysicsApiUtil.getCoordSpatialDim(pfd, FrameType.material)};
  }

  @Override
  public FrameType getFrameType(BaseApplMode bam) {
    return FrameType.material;
  }
}
