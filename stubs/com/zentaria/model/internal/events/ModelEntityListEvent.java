// Stand-in for the host program's com.zentaria.model.internal.events.ModelEntityListEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;

/** A member added to or removed from a list. */
public class ModelEntityListEvent {
    private final PrimitiveModelEntity object;
    private final LIST_EVENT_TYPES eventType;
    private final String tag;
    private final ModelEventManager eventManager;

    public ModelEntityListEvent(ModelEntityList list, PrimitiveModelEntity object, LIST_EVENT_TYPES eventType, String tag,
            ModelEventManager eventManager) {
        this.object = object;
        this.eventType = eventType;
        this.tag = tag;
        this.eventManager = eventManager;
    }

    public PrimitiveModelEntity getObject() {
        return object;
    }

    public LIST_EVENT_TYPES getEventType() {
        return eventType;
    }

    public String getTag() {
        return tag;
    }

    public ModelEventManager getEventManager() {
        return eventManager;
    }
}
