// Stand-in for the host program's com.zentaria.nativeutil.properties.OptionList (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** A list of options with their labels; accepts only the options. */
public class OptionList extends ListPropCheck {
    public OptionList(String[] values, String[] labels) {
        super(values, labels);
    }
}
