// Stand-in for the host program's com.zentaria.nativeutil.properties.StringArrayProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding an array of strings. */
public class StringArrayProp extends Property {
    public StringArrayProp(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
