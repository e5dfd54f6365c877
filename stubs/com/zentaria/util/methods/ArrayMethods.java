// Stand-in for the host program's com.zentaria.util.methods.ArrayMethods (the host is not part of this project).
package com.zentaria.util.methods;

/** Array helpers (see also {@link ArrayUtils}). */
public class ArrayMethods {

    /** The first position of s in a, or -1. */
    public static int indexOf(String[] a, String s) {
        return ArrayUtils.indexOf(a, s);
    }

    /** Whether a holds s. */
    public static boolean contains(String[] a, String s) {
        return ArrayUtils.contains(a, s);
    }

    public static int sum(int[] a) {
        int ret = 0;
        for (int v : a) {
            ret += v;
        }
        return ret;
    }
}
