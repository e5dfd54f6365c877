/*
 * Reacts to model list events for one application feature id. When a PhysicsFeature with that id
 * is added, it reruns the shape stage of multiphysics for each physics interface in the model,
 * then refreshes the defaults and valid values of the feature's application.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class FeatureAddListener {
    private String applFeatureId;

    public FeatureAddListener(String applFeatureId) {
        this.applFeatureId = applFeatureId;
    }

    public void handleAddEvent(ModelEntityListEvent ev) {
        PhysicsFeature feature ;
        if (ev.getEventType().equals(LIST_EVENT_TYPES.ADD))
        {
            PrimitiveModelEntity pme = ev.getObject();

            // Entities that are not features, and features with a different id, return early
            // without any update.
            if (!(pme instanceof PhysicsFeature) || !((PhysicsFeature)pme).getApplfeatureID().equals(applFeatureId)) {
                return;
            }
            // Now we know that an applfeature with  same  id has been added to the model.
            feature = (PhysicsFeature)pme;

            for (Physics adj : feature.getModel().physics()) {
                // Only the SHAPE evaluation stage is requested, with null as the second argument.
                adj.getApp().multiphysics( feature.getModel(), null,  adj, new EVAL[]{EVAL.SHAPE} );
            }
            feature.getApplmode().getApp().updateDefaultsAndValidValues();

        }
    }

}
