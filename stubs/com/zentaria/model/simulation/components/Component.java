// Stand-in for the host program's com.zentaria.model.simulation.components.Component (the host is not part of this project).
package com.zentaria.model.simulation.components;

import com.zentaria.model.internal.physics.Physics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A component class: named subcomponents, and the physics nodes its equations were added to. */
public class Component extends SimClass {
    private final Map<String, Component> subcomponents = new LinkedHashMap<String, Component>();
    private final List<Physics> addedTo = new ArrayList<Physics>();

    public Component getSubcomponent(InstContext context, String tag) {
        return subcomponents.get(tag);
    }

    /** Adds the equations of this component and its subcomponents to a physics node. */
    public void addToModel(Physics physics, boolean replace) {
        if (replace) {
            addedTo.remove(physics);
        }
        addedTo.add(physics);
        for (Component sub : subcomponents.values()) {
            sub.addToModel(physics, replace);
        }
    }
}
