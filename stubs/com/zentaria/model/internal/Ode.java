// Stand-in for the host program's com.zentaria.model.internal.Ode (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A set of global ODE states of the solver: state names, an equation per state, weak terms, descriptions. */
public class Ode extends ModelEntity {
    protected String[] states = new String[0];
    protected final Map<String, String> odes = new LinkedHashMap<String, String>();
    protected final Map<String, String> descrs = new LinkedHashMap<String, String>();
    protected final List<String> weak = new ArrayList<String>();

    public Ode(Model model, String tag) {
        super(model, tag);
    }

    public String[] state() {
        return states.clone();
    }

    public Ode state(String[] states) {
        this.states = states.clone();
        return this;
    }

    public String ode(String state) {
        return odes.get(state);
    }

    public Ode ode(String state, String equation) {
        odes.put(state, equation);
        return this;
    }

    public String[] weak() {
        return weak.toArray(new String[weak.size()]);
    }

    /** Sets weak term i (1-based). */
    public Ode weak(int i, String term) {
        while (weak.size() < i) {
            weak.add("");
        }
        weak.set(i - 1, term);
        return this;
    }

    public String descr(String state) {
        String d = descrs.get(state);
        return d != null ? d : "";
    }

    public Ode descr(String state, String descr) {
        descrs.put(state, descr);
        return this;
    }

    /** Sets the value type of the states; nothing in this code reads it back, so it is not kept. */
    public Ode valueType(String valueType) {
        return this;
    }
}
