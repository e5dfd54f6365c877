// Stand-in for the host program's com.zentaria.nativeutil.properties.MatrixProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a matrix of strings. */
public class MatrixProperty extends StringMatrixProp {
    public MatrixProperty(String name, String description, String[][] defaultValue) {
        super(name, description, defaultValue, null);
    }
}
