// Stand-in for the host program's com.zentaria.nativeutil.properties.PropCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.util.exceptions.FlException;

/**
 * A check of the values a property accepts. The base check accepts every value; with allowed values set it
 * accepts only those.
 */
public class PropCheck {
    private String[] allowedValues;

    public PropCheck() {
    }

    public PropCheck(String[] allowedValues, String[] allowedDescriptions) {
        this.allowedValues = allowedValues;
    }

    /** The allowed values, or null when any value is allowed. */
    public String[] getAllowedValues() {
        return allowedValues;
    }

    /** Names the properties the allowed values depend on; nothing here reads them back, so none are kept. */
    public void setAllowedValuesDependProps(String... props) {
    }

    /** Throws an FlException when the value is not accepted. */
    public void check(Property prop, Object value) {
        String[] allowed = getAllowedValues();
        if (allowed == null || value == null)
            return;
        for (String s : Property.toStringArray(value)) {
            boolean found = false;
            for (String a : allowed)
                found |= a.equals(s);
            if (!found)
                throw new FlException("Value_not_allowed#" + s + "#" + prop.getName());
        }
    }
}
