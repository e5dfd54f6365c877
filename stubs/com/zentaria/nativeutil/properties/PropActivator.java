// Stand-in for the host program's com.zentaria.nativeutil.properties.PropActivator (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Activated when a property changes. */
public interface PropActivator extends SideEffect {
    void activate(Property prop);
}
