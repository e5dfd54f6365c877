// Stand-in for the host program's com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES (the host is not part of this project).
package com.zentaria.model.internal.events;

/** A handler for PROPERTY hears one named property; one for ANYPROPERTY hears them all. */
public enum PROPERTY_EVENT_TYPES {
    PROPERTY,
    ANYPROPERTY
}
