// Stand-in for the host program's com.zentaria.nativeutil.properties.QuantityArrayProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding an array of quantities with a unit. */
public class QuantityArrayProp extends StringArrayProp {
    public QuantityArrayProp(String name, String description, String[] defaultValue, PropCheck unit) {
        super(name, description, defaultValue, unit);
    }
}
