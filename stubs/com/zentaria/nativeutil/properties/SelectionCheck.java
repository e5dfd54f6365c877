// Stand-in for the host program's com.zentaria.nativeutil.properties.SelectionCheck (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A selection among listed values with their labels; accepts only the values. */
public class SelectionCheck extends ListPropCheck {
    public SelectionCheck(String[] values, String[] labels) {
        super(values, labels);
    }
}
