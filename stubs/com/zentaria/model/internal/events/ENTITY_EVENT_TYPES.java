// Stand-in for the host program's com.zentaria.model.internal.events.ENTITY_EVENT_TYPES (the host is not part of this project).
package com.zentaria.model.internal.events;

/** What happened to a model entity. */
public enum ENTITY_EVENT_TYPES {
    ATTRIBUTE,
    REMOVE,
    RENAME,
    SELECTION
}
