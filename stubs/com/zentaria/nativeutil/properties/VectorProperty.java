// Stand-in for the host program's com.zentaria.nativeutil.properties.VectorProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding the components of a vector. */
public class VectorProperty extends VectorProp {
    public VectorProperty(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
