// Stand-in for the host program's com.zentaria.nativeutil.properties.PropertyListener (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Listens to the changes of a property. */
public interface PropertyListener extends SideEffect {
    void activate(Property prop);
}
