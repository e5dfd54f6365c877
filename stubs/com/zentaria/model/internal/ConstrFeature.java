// Stand-in for the host program's com.zentaria.model.internal.ConstrFeature (the host is not part of this project).
package com.zentaria.model.internal;

/** One constraint of a constraint entity: its settings (e.g. the constrained expression) on a selection. */
public class ConstrFeature extends ModelEntity {
    protected LocalSelection selection;

    public ConstrFeature(Model model, String tag) {
        super(model, tag);
    }

    /** Sets entry i (1-based) of an array setting. */
    public ConstrFeature set(String name, int i, String value) {
        String[] old = hasProperty(name) ? getStringArray(name) : new String[0];
        String[] v = java.util.Arrays.copyOf(old, Math.max(old.length, i));
        for (int k = 0; k < v.length; k++) {
            if (v[k] == null) {
                v[k] = "";
            }
        }
        v[i - 1] = value;
        set(name, v);
        return this;
    }

    public LocalSelection selection() {
        return selection != null ? selection : (selection = ownSelection());
    }
}
