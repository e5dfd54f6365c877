// Stand-in for the host program's com.zentaria.nativeutil.properties.CompositeCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.List;

/** Runs each of its checks in turn. */
public class CompositeCheck extends PropCheck {
    private final List<PropCheck> checks = new ArrayList<PropCheck>();

    public CompositeCheck add(PropCheck check) {
        checks.add(check);
        return this;
    }

    @Override
    public String[] getAllowedValues() {
        for (PropCheck c : checks) {
            if (c.getAllowedValues() != null)
                return c.getAllowedValues();
        }
        return null;
    }

    @Override
    public void check(Property prop, Object value) {
        for (PropCheck c : checks)
            c.check(prop, value);
    }
}
