// Stand-in for the host program's com.zentaria.nativeutil.properties.ArraySizeCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.util.exceptions.FlException;

/** Accepts arrays of a given length; the labels name the entries. */
public class ArraySizeCheck extends PropCheck {
    private final int size;

    public ArraySizeCheck(int size, String[] labels) {
        this.size = size;
    }

    @Override
    public void check(Property prop, Object value) {
        if (value != null && Property.toStringArray(value).length != size)
            throw new FlException("Wrong_number_of_values#" + prop.getName());
    }
}
