package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.events.MultiphysicsEvent;

/**
 * Frame utility of a physics interface that deforms its mesh: gives the deformed
 * frame and is told before each model build and when the interface is removed.
 */
public interface IDeformedMeshUtil {

  /**
   * Called before each model build; the event carries the multiphysics state the mode reacts to.
   */
  void onPreMultiphysics(BaseApplMode mode, MultiphysicsEvent event);

  void onPhysicsRemoved(BaseApplMode mode);

  /**
   * Returns the frame the deformed mesh is described in.
   */
  Frame getFrame(BaseApplMode mode);
}
