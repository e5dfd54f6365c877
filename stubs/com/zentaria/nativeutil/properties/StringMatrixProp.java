// Stand-in for the host program's com.zentaria.nativeutil.properties.StringMatrixProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a matrix of strings. */
public class StringMatrixProp extends Property {
    public StringMatrixProp(String name, String description, String[][] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
