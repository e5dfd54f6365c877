// Stand-in for the host program's com.zentaria.nativeutil.properties.StringMatrixProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a matrix of strings. */
public class StringMatrixProperty extends StringMatrixProp {
    public StringMatrixProperty(String name, String description, String[][] defaultValue) {
        super(name, description, defaultValue, null);
    }
}
