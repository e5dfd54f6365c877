// Stand-in for the host program's com.zentaria.nativeutil.properties.PropSideEffect (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A side effect of setting a property. */
public interface PropSideEffect extends SideEffect {
    void activate(Property prop);
}
