// Stand-in for the host program's com.zentaria.model.internal.physics.FeatureInfo (the host is not part of this project).
package com.zentaria.model.internal.physics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Information a feature keeps beside its parameters: the expressions locked by the user, per variable. */
public class FeatureInfo {
    private final Map<String, String[]> locked = new LinkedHashMap<String, String[]>();

    public FeatureInfo(String tag) {
    }

    /** The locked values of a variable, or null. */
    public String[] lock(String name) {
        String[] v = locked.get(name);
        return v != null ? v.clone() : null;
    }

    /** The locked value of one occurrence of a variable, or null. */
    public String[] lock(String name, int occurrence) {
        String[] v = locked.get(name);
        if (v == null || occurrence >= v.length) {
            return null;
        }
        return new String[] {v[occurrence]};
    }
}
