// Stand-in for the host program's com.zentaria.util.classes.FlStringList (the host is not part of this project).
package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.List;

/** A growing list of strings. */
public class FlStringList {

    private final List<String> items;

    public FlStringList(int capacity) {
        items = new ArrayList<String>(capacity);
    }

    public void add(String s) {
        items.add(s);
    }

    /** The strings, in the order they were added. */
    public String[] toArray() {
        return items.toArray(new String[items.size()]);
    }
}
