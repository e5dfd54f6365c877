// Stand-in for the host program's com.zentaria.nativeutil.properties.BooleanProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a boolean. */
public class BooleanProp extends Property {
    public BooleanProp(String name, String description, Boolean defaultValue) {
        super(name, description, defaultValue);
    }
}
