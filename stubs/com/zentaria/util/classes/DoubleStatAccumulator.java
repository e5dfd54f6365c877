// Stand-in for the host program's com.zentaria.util.classes.DoubleStatAccumulator (the host is not part of this project).
package com.zentaria.util.classes;

import java.util.Arrays;

/** Collects double values for statistics. */
public class DoubleStatAccumulator {

    private double[] items;
    private int count;

    public DoubleStatAccumulator(int capacity) {
        items = new double[Math.max(capacity, 1)];
    }

    /** Adds every value of the array. */
    public void add(double[] values) {
        if (count + values.length > items.length) {
            items = Arrays.copyOf(items, Math.max(2 * items.length, count + values.length));
        }
        System.arraycopy(values, 0, items, count, values.length);
        count += values.length;
    }

    /** The number of values collected. */
    public int size() {
        return count;
    }

    /** The values collected, in the order they were added. */
    public double[] values() {
        return Arrays.copyOf(items, count);
    }
}
