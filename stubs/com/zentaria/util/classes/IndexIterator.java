// Stand-in for the host program's com.zentaria.util.classes.IndexIterator (the host is not part of this project).
package com.zentaria.util.classes;

import com.zentaria.util.methods.ArrayUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the index tuples of an array of the given sizes, the last index running fastest.
 * Some indices may be fixed: they keep the value given by {@link #setIndex(int, int)} (0 at
 * first) while the free ones run over their range. Each call of {@link #iterator()} starts anew
 * from the current fixed values; every tuple handed out is a new array.
 */
public class IndexIterator implements Iterable<int[]> {

    private final int[] sizes;
    private final int[] fixed;
    private final int[] current;

    /** All indices free. */
    public IndexIterator(int[] sizes) {
        this(sizes, null, new int[0]);
    }

    /** All indices free (the flag only matters together with a split index). */
    public IndexIterator(int[] sizes, Boolean leadingFree) {
        this(sizes, null, new int[0]);
    }

    /**
     * With leadingFree TRUE and split {k}: indices 0..k are free, the others fixed.
     * With leadingFree FALSE and split {k}: indices k..n-1 are free, the others fixed.
     * With leadingFree null: the listed indices are fixed, the others free.
     */
    public IndexIterator(int[] sizes, Boolean leadingFree, int[] split) {
        this.sizes = sizes.clone();
        this.current = new int[sizes.length];
        if (leadingFree == null) {
            this.fixed = split.clone();
        } else {
            int k = split[0];
            int n = 0;
            int[] f = new int[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                boolean free = leadingFree ? i <= k : i >= k;
                if (!free) {
                    f[n++] = i;
                }
            }
            this.fixed = Arrays.copyOf(f, n);
        }
    }

    /** Sets the value a fixed index keeps during the iteration. */
    public void setIndex(int position, int value) {
        current[position] = value;
    }

    /** The fixed indices, in the order given. */
    public int[] getFixedIndices() {
        return fixed.clone();
    }

    @Override
    public Iterator<int[]> iterator() {
        final int[] free = new int[sizes.length - fixed.length];
        int n = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (!ArrayUtils.containsInt(fixed, i)) {
                free[n++] = i;
            }
        }
        final int[] start = current.clone();
        boolean empty = false;
        for (int i : free) {
            start[i] = 0;
            empty |= sizes[i] <= 0;
        }
        final boolean none = empty;
        return new Iterator<int[]>() {
            private int[] next = none ? null : start;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public int[] next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                int[] ret = next.clone();
                int j = free.length - 1;
                while (j >= 0 && ++next[free[j]] >= sizes[free[j]]) {
                    next[free[j]] = 0;
                    j--;
                }
                if (j < 0) {
                    next = null;
                }
                return ret;
            }
        };
    }
}
