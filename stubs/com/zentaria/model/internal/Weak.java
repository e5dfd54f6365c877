// Stand-in for the host program's com.zentaria.model.internal.Weak (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.ArrayList;
import java.util.List;

/** A weak-form contribution of the solver: equations, each with an integration rule, on a selection. */
public class Weak extends ModelEntity {
    protected final List<String> equations = new ArrayList<String>();
    protected final List<IntRule> intrules = new ArrayList<IntRule>();
    protected LocalSelection selection;

    public Weak(Model model, String tag) {
        super(model, tag);
    }

    public Weak weak(String equation) {
        equations.clear();
        equations.add(equation);
        return this;
    }

    /** Sets equation i (1-based). */
    public Weak weak(int i, String equation) {
        while (equations.size() < i) {
            equations.add("");
        }
        equations.set(i - 1, equation);
        return this;
    }

    public List<String> getEquations() {
        return equations;
    }

    public Weak intRule(String tag) {
        intrules.clear();
        intrules.add(model.intRule(tag));
        return this;
    }

    /** Sets the integration rule of equation i (1-based). */
    public Weak intRule(int i, String tag) {
        while (intrules.size() < i) {
            intrules.add(null);
        }
        intrules.set(i - 1, model.intRule(tag));
        return this;
    }

    public List<IntRule> getIntrules() {
        return intrules;
    }

    public LocalSelection selection() {
        if (selection == null) {
            selection = new LocalSelection(model);
            selection.setContainer(this);
        }
        return selection;
    }
}
