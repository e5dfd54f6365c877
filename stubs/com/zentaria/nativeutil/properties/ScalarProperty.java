// Stand-in for the host program's com.zentaria.nativeutil.properties.ScalarProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a scalar expression with a unit. */
public class ScalarProperty extends StringProp {
    public ScalarProperty(String name, String description, String defaultValue, PropCheck unit) {
        super(name, description, defaultValue, unit);
    }
}
