// Stand-in for the host program's com.zentaria.nativeutil.properties.PropertySet (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The properties of an operation, stored by name. */
public class PropertySet {
    private final String description;
    private final Map<String, Property> props = new LinkedHashMap<String, Property>();

    public PropertySet(String name, String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** Registers a property under its name, replacing one of the same name. */
    public void registerProp(Property prop) {
        props.put(prop.getName(), prop);
    }

    /** All properties, including those registered with the values of choice properties. */
    public Property[] getAllProperties() {
        List<Property> all = new ArrayList<Property>();
        for (Property p : props.values())
            collect(p, all);
        return all.toArray(new Property[0]);
    }

    private static void collect(Property p, List<Property> all) {
        for (Property q : all)
            if (q.getName().equals(p.getName()))
                return;
        all.add(p);
        if (p instanceof ChoiceProperty)
            for (Property sub : ((ChoiceProperty) p).getAllProps())
                collect(sub, all);
    }

    /** The property with the given name among all properties, or null. */
    public Property getFromAllProperty(String propName) {
        for (Property p : getAllProperties())
            if (p.getName().equals(propName))
                return p;
        return null;
    }
}
