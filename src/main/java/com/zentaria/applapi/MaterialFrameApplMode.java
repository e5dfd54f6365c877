/*
 * Base for application mode features that report the material frame whatever application mode is
 * passed.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;

public abstract class MaterialFrameApplMode extends ApplFeatureBase {
  public MaterialFrameApplMode(ResourceDataBase metaData, BaseApplMode appl) {
    super(metaData, appl);
  }

  @Override
  public FrameType getFrameType(BaseApplMode bam) {
    return FrameType.material;
  }
}
