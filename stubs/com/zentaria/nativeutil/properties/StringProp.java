// Stand-in for the host program's com.zentaria.nativeutil.properties.StringProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a string, with a check of its values. */
public class StringProp extends Property {
    public StringProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
