// Stand-in for the host program's com.zentaria.util.classes.FlHashMap (the host is not part of this project).
package com.zentaria.util.classes;

import java.util.Arrays;
import java.util.LinkedHashMap;

/** A hash map that keeps the order keys were put in, and hands its keys out as strings. */
public class FlHashMap<K, V> extends LinkedHashMap<K, V> {

    public FlHashMap(int capacity) {
        super(capacity);
    }

    /** The keys as strings, in insertion order or, if sorted is set, in alphabetical order. */
    public String[] keyArray(boolean sorted) {
        String[] ret = new String[size()];
        int i = 0;
        for (K key : keySet()) {
            ret[i++] = String.valueOf(key);
        }
        if (sorted) {
            Arrays.sort(ret);
        }
        return ret;
    }

    /** Same as {@link #keyArray(boolean)}. */
    public String[] getKeys(boolean sorted) {
        return keyArray(sorted);
    }
}
