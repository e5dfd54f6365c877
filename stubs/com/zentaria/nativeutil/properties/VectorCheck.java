// Stand-in for the host program's com.zentaria.nativeutil.properties.VectorCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Accepts vectors with the given number of components. */
public class VectorCheck extends ArraySizeCheck {
    public VectorCheck(int size) {
        super(size, new String[0]);
    }
}
