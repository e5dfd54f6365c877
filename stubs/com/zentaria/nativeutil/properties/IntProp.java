// Stand-in for the host program's com.zentaria.nativeutil.properties.IntProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding an integer. */
public class IntProp extends Property {
    public IntProp(String name, String description, Integer defaultValue) {
        super(name, description, defaultValue);
    }
}
