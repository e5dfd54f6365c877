// Stand-in for the host program's com.zentaria.model.internal.events.MultiphysicsEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;

/** A stage of building the model for a study (before, started, the solver entities changed, after). */
public class MultiphysicsEvent {

    public enum EventType {
        PREMULTIPHYSICS,
        STARTEDMULTIPHYSICS,
        MODELCHANGED,
        POSTMULTIPHYSICS
    }

    private final EventType eventType;
    private final ModelEntity entity;
    private ModelEntityList oldFields;
    private ModelEntityList oldOdes;
    private ModelEntityList newFields;
    private ModelEntityList newOdes;

    public MultiphysicsEvent(EventType eventType) {
        this(eventType, null);
    }

    public MultiphysicsEvent(EventType eventType, ModelEntity entity) {
        this.eventType = eventType;
        this.entity = entity;
    }

    /** The solver fields and ODEs before and after building the model. */
    public MultiphysicsEvent(ModelEntity entity, ModelEntityList oldFields, ModelEntityList oldOdes, ModelEntityList newFields,
            ModelEntityList newOdes) {
        this(EventType.MODELCHANGED, entity);
        this.oldFields = oldFields;
        this.oldOdes = oldOdes;
        this.newFields = newFields;
        this.newOdes = newOdes;
    }

    public EventType getEventType() {
        return eventType;
    }

    public ModelEntity getEntity() {
        return entity;
    }

    public ModelEntityList getOldFields() {
        return oldFields;
    }

    public ModelEntityList getOldOdes() {
        return oldOdes;
    }

    public ModelEntityList getNewFields() {
        return newFields;
    }

    public ModelEntityList getNewOdes() {
        return newOdes;
    }
}
