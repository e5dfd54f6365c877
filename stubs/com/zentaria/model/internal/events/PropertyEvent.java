// Stand-in for the host program's com.zentaria.model.internal.events.PropertyEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ModelEntity;

/** A property of a node (a coordinate system, a study step...) set to a new value. */
public class PropertyEvent {
    private final ModelEntity object;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;
    private final String tag;
    private final ModelEventManager eventManager;

    public PropertyEvent(ModelEntity object, String propertyName, Object oldValue, Object newValue, String tag,
            ModelEventManager eventManager) {
        this.object = object;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.tag = tag;
        this.eventManager = eventManager;
    }

    public ModelEntity getObject() {
        return object;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getTag() {
        return tag;
    }

    public ModelEventManager getEventManager() {
        return eventManager;
    }
}
