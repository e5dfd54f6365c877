// Stand-in for the host program's com.zentaria.nativeutil.properties.SideEffect (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** An action run after a property's value has been set. */
public interface SideEffect {
    void activate(Property prop);
}
