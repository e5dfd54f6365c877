// Stand-in for the host program's com.zentaria.util.methods.IntArrayUtil (the host is not part of this project).
package com.zentaria.util.methods;

/** int array helpers (see also {@link ArrayUtils}). */
public class IntArrayUtil {

    /** Same as {@link ArrayUtils#range(int, int, int)}: first, first+step, ... up to and including last. */
    public static int[] range(int first, int step, int last) {
        return ArrayUtils.range(first, step, last);
    }
}
