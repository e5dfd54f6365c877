// Stand-in for the host program's com.zentaria.model.simulation.components.Repository (the host is not part of this project).
package com.zentaria.model.simulation.components;

import com.zentaria.util.exceptions.FlException;

import java.util.HashMap;
import java.util.Map;

/** The component classes known to a model, by name. */
public class Repository {
    private final Map<String, SimClass> classes = new HashMap<String, SimClass>();

    public SimClass getClass(String name) {
        return classes.get(name);
    }

    /** The equations of a component class, ready to be added to a physics node. */
    public Component createEquations(String className, String prefix) {
        SimClass sc = classes.get(className);
        if (!(sc instanceof Component)) {
            FlException e = new FlException("Unknown_component_class");
            e.addParameterPair("Class", className);
            throw e;
        }
        return (Component) sc;
    }
}
