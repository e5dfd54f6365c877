// Stand-in for the host program's com.zentaria.util.classes.IndexSet (the host is not part of this project).
package com.zentaria.util.classes;

import java.util.Arrays;

/** An ordered list of int indices (duplicates are kept), e.g. geometry entity numbers. */
public class IndexSet {

    private int[] items;
    private int count;

    public IndexSet() {
        this(10);
    }

    /** An empty list with room for capacity indices. */
    public IndexSet(int capacity) {
        items = new int[Math.max(capacity, 1)];
    }

    /** A list holding the given indices. */
    public IndexSet(int[] indices) {
        this(indices.length);
        addAll(indices);
    }

    public void add(int index) {
        if (count == items.length) {
            items = Arrays.copyOf(items, 2 * count);
        }
        items[count++] = index;
    }

    public void addAll(int[] indices) {
        for (int i : indices) {
            add(i);
        }
    }

    /** The index at a position of the list. */
    public int get(int position) {
        if (position >= count) {
            throw new IndexOutOfBoundsException(position + " >= " + count);
        }
        return items[position];
    }

    public boolean contains(int index) {
        return mate(index) >= 0;
    }

    /** The position in the list of the first entry equal to index, or -1. */
    public int mate(int index) {
        for (int i = 0; i < count; i++) {
            if (items[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the entry at a position of the list (see {@link #mate(int)}). */
    public void remove(int position) {
        get(position);
        System.arraycopy(items, position + 1, items, position, count - position - 1);
        count--;
    }

    public int size() {
        return count;
    }

    /** The indices, in list order. */
    public int[] toArray() {
        return Arrays.copyOf(items, count);
    }
}
