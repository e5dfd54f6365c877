/*
 * Defines the per-mode hooks: abstract factories for the fields, settings, feature factory, post
 * info, space dimension and name, and overridable defaults for the domain classifier, event
 * handlers and studies. The overridable before-event hooks and the final after-event hooks do
 * nothing here. addUpdateHandler and handleModelEntityListEvent work as a pair: the handler
 * registered under one tag is recognized by that same tag when its list event arrives.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.stdfeatures.FeatureAddListener;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IPhysicsStudies;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.MultiphysicsEvent;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;

public abstract class ModeHooks {
   protected DomainTypeClassifier createDomainClassifier(BaseApplMode mode) {
      // Built from the mode's maximum space dimension, its number of space dimensions and its
      // axisymmetric flag.
      return new DomainTypeClassifier(mode.getSDimMax(), mode.getNSDims(), mode.isAxisymmetric());
   }

   protected void addEventHandlers(ModelEventManager buffer, BaseApplMode am) {
   }

   protected final void addUpdateHandler(ModelEventManager buffer, BaseApplMode am) {
      // Registers on the mode's feature list for every list event type, under a tag that
      // handleModelEntityListEvent checks, so the tag string must stay identical in both places.
      buffer.addListEventHandler(am.getModelApplMode().feature(), LIST_EVENT_TYPES.ANY, am.getModelApplMode(), "UpdateDefaultsAndValidValuesHandler", false);
   }

   protected void beforeMultiphysicsEvent(MultiphysicsEvent event, BaseApplMode am) {
   }

   protected final void afterMultiphysicsEvent(MultiphysicsEvent event, BaseApplMode am) {
   }

   protected void beforeModelEntityEvent(ModelEntityEvent event, BaseApplMode am) {
   }

   protected final void afterModelEntityEvent(ModelEntityEvent event, BaseApplMode am) {
   }

   protected void beforeModelEntityListEvent(ModelEntityListEvent event, BaseApplMode am) {
   }

   protected final void handleModelEntityListEvent(ModelEntityListEvent event, BaseApplMode am) {
      // Only events carrying that tag run a FeatureAddListener keyed by the WeakConstraint
      // resource name; all other list events are ignored.
      if ("UpdateDefaultsAndValidValuesHandler".equals(event.getTag())) {
         (new FeatureAddListener(VariableDB.ApiRes.WeakConstraint.name())).handleAddEvent(event);
      }
   }

   protected void beforeParameterEvent(ParameterEvent event, BaseApplMode am) {
   }

   protected final void afterParameterEvent(ParameterEvent event, BaseApplMode am) {
   }

   protected void beforePropertyEvent(PropertyEvent event, BaseApplMode am) {
   }

   protected final void afterPropertyEvent(PropertyEvent event, BaseApplMode am) {
   }

   protected abstract int getSpaceDim(BaseApplMode mode);

   protected abstract String getModeName();

   protected abstract IApplField[] createFields(BaseApplMode mode);

   protected abstract SettingsBuilder createSettingsBuilder(BaseApplMode mode);

   protected abstract FeatureFactory getFeatureFactory(BaseApplMode mode);

   protected abstract AbstractPostInfo createPostInfo(BaseApplMode mode);

   protected EventHandlerBase[] createEventHandlers(BaseApplMode am) {
      return new EventHandlerBase[0];
   }

   protected IPhysicsStudies createStudies(BaseApplMode owner) {
      return new PhysicsStudies(owner);
   }
}
