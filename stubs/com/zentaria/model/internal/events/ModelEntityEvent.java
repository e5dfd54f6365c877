// Stand-in for the host program's com.zentaria.model.internal.events.ModelEntityEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;

/** A change of one entity: its type, the attribute changed (or -1), the old value and the handler's tag. */
public class ModelEntityEvent {
    private final ModelEntity object;
    private final ENTITY_EVENT_TYPES eventType;
    private final int attributeID;
    private final Object oldValue;
    private final String tag;

    public ModelEntityEvent(ModelEntity object, ENTITY_EVENT_TYPES eventType, int attributeID, Object oldValue, String tag,
            ModelEventManager eventManager) {
        this.object = object;
        this.eventType = eventType;
        this.attributeID = attributeID;
        this.oldValue = oldValue;
        this.tag = tag;
    }

    public ModelEntity getObject() {
        return object;
    }

    public ENTITY_EVENT_TYPES getEventType() {
        return eventType;
    }

    public int getAttributeID() {
        return attributeID;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public String getTag() {
        return tag;
    }

    /** The list holding the entity (null if none). */
    public ModelEntityList getList() {
        PrimitiveModelEntity c = object.getContainer();
        return c instanceof ModelEntityList ? (ModelEntityList) c : null;
    }
}
