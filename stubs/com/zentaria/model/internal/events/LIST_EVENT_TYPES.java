// Stand-in for the host program's com.zentaria.model.internal.events.LIST_EVENT_TYPES (the host is not part of this project).
package com.zentaria.model.internal.events;

/** What happened to a model entity list; a handler for ANY hears every list event. */
public enum LIST_EVENT_TYPES {
    ADD,
    REMOVE,
    MOVE,
    ANY
}
