// Stand-in for the host program's com.zentaria.nativeutil.properties.ChoiceProperty (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A property choosing one of a list of values; each value may carry further properties, registered with it.
 */
public class ChoiceProperty extends StringProp {
    private final Map<String, List<Property>> subProps = new LinkedHashMap<String, List<Property>>();

    public ChoiceProperty(String name, String description, String defaultValue, String[] values, String[] descriptions) {
        super(name, description, defaultValue, new AllowedValues(values, descriptions));
        for (String v : values)
            subProps.put(v, new ArrayList<Property>());
    }

    /** Registers a property shown when the given value is chosen. */
    public void registerProp(String value, Property prop) {
        List<Property> l = subProps.get(value);
        if (l == null)
            subProps.put(value, l = new ArrayList<Property>());
        if (!l.contains(prop))
            l.add(prop);
    }

    /** Every property registered with any value, each once. */
    public List<Property> getAllProps() {
        List<Property> all = new ArrayList<Property>();
        for (List<Property> l : subProps.values())
            for (Property p : l)
                if (!all.contains(p))
                    all.add(p);
        return all;
    }
}
