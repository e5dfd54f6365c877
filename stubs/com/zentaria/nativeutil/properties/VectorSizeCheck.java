// Stand-in for the host program's com.zentaria.nativeutil.properties.VectorSizeCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Accepts vectors with the given number of components. */
public class VectorSizeCheck extends ArraySizeCheck {
    public VectorSizeCheck(int size) {
        super(size, new String[0]);
    }
}
