// Stand-in for the host program's com.zentaria.nativeutil.properties.ArrayProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding an array of expressions. */
public class ArrayProperty extends StringArrayProp {
    public ArrayProperty(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
