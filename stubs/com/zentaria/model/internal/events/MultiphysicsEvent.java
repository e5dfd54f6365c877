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

    public MultiphysicsEvent(EventType eventType) {
        this(eventType, null);
    }

    public MultiphysicsEvent(EventType eventType, ModelEntity entity) {
        this.eventType = eventType;
    }

    /** The solver fields and ODEs changed (nothing here reads the lists before and after, so none are kept). */
    public MultiphysicsEvent(ModelEntity entity, ModelEntityList oldFields, ModelEntityList oldOdes, ModelEntityList newFields,
            ModelEntityList newOdes) {
        this(EventType.MODELCHANGED, entity);
    }

    public EventType getEventType() {
        return eventType;
    }
}
