// Stand-in for the host program's com.zentaria.nativeutil.properties.ListPropCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Accepts only the listed values. */
public class ListPropCheck extends PropCheck {
    public ListPropCheck(String[] values, String[] descriptions) {
        super(values, descriptions);
    }
}
