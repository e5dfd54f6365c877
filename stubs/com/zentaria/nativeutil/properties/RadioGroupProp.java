// Stand-in for the host program's com.zentaria.nativeutil.properties.RadioGroupProp (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A group of properties chosen with radio buttons. */
public class RadioGroupProp extends ChoiceProperty {
    public RadioGroupProp(String name, String description, String defaultValue, String[] values, String[] descriptions) {
        super(name, description, defaultValue, values, descriptions);
    }
}
