// Stand-in for the host program's com.zentaria.nativeutil.properties.StringProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A property holding a string. */
public class StringProperty extends Property {
    public StringProperty(String name, String description, String defaultValue) {
        super(name, description, defaultValue);
    }
}
