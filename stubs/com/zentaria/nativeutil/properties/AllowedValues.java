// Stand-in for the host program's com.zentaria.nativeutil.properties.AllowedValues (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Accepts only the listed values, shown with the given descriptions. */
public class AllowedValues extends ListPropCheck {
    public AllowedValues(String[] values, String[] descriptions) {
        super(values, descriptions);
    }
}
