// Stand-in for the host program's com.zentaria.nativeutil.properties.IntArrayProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding an array of integers, stored as strings. */
public class IntArrayProp extends StringArrayProp {
    public IntArrayProp(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
