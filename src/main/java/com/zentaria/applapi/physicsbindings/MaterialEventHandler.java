/*
 * Keeps a physics feature's app-level parameters in step with the model's materials.
 * registerHandlers subscribes this handler to removals from the material list and to material
 * renames, registered under the handler's own name with the feature as owner. Both callbacks go to
 * applyUpdate, which refreshes the feature's parameters from its app mode. Event contents are
 * never inspected, so each such event triggers a full parameter refresh.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.events.EntityEventListener;
import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.events.ListEventListener;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class MaterialEventHandler extends EventHandlerBase implements ListEventListener, EntityEventListener {
  /**
   * The feature whose parameters are refreshed. It is also the owner passed when the handlers are
   * registered.
   */
  private PhysicsFeature feature;
  
  public MaterialEventHandler(PhysicsFeature feature) {
    super("ApplMaterialEventHandler");
    this.feature = feature;
  }
  
  public void onEntityEvent(ModelEntityEvent event) {
    applyUpdate();
  }
  
  public void onListEvent(ModelEntityListEvent event) {
    applyUpdate();
  }
  
  private void applyUpdate() {
    AbstractApplFeature applFeature = (AbstractApplFeature)this.feature.getApplfeature();
    // The app mode is reached through the feature itself, not through the event.
    applFeature.refreshParams((BaseApplMode)this.feature.getApplmode().getApp());
  }
  
  @Override
  public void registerHandlers(ModelEventManager eventManager, Physics physics, ModelEntity physicsFeature) {
    Model model = physics.getModel();
    eventManager.addListEventHandler(model.material(), LIST_EVENT_TYPES.REMOVE, this.feature, getName(), false);
    eventManager.addEntityEventHandler(model.material(), ENTITY_EVENT_TYPES.RENAME, this.feature, getName(), false);
  }
}
