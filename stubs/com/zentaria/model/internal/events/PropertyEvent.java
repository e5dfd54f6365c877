// Stand-in for the host program's com.zentaria.model.internal.events.PropertyEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntity;

/** A property of a node (a coordinate system, a study step...) set to a new value. */
public class PropertyEvent {
    private final ModelEntity object;
    private final String tag;
    private final ModelEventManager eventManager;

    public PropertyEvent(ModelEntity object, String propertyName, Object oldValue, Object newValue, String tag,
            ModelEventManager eventManager) {
        this.object = object;
        this.tag = tag;
        this.eventManager = eventManager;
    }

    public ModelEntity getObject() {
        return object;
    }

    public String getTag() {
        return tag;
    }

    public ModelEventManager getEventManager() {
        return eventManager;
    }
}
