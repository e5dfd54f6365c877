// Stand-in for the host program's com.zentaria.model.internal.events.PARAMETER_EVENT_TYPES (the host is not part of this project).
package com.zentaria.model.internal.events;

/** A handler for PARAMETER hears one named parameter; one for ANYPARAMETER hears them all. */
public enum PARAMETER_EVENT_TYPES {
    PARAMETER,
    ANYPARAMETER
}
