// Stand-in for the host program's com.zentaria.util.methods.ArrayUtil (the host is not part of this project).
package com.zentaria.util.methods;

/** Array helpers (see also {@link ArrayUtils}). */
public class ArrayUtil {

    public static String[] copy(String[] a) {
        return a.clone();
    }

    /** A copy of the matrix and of each of its rows. */
    public static String[][] copyMatrix(String[][] m) {
        return StringUtil.deepCopy(m);
    }

    /** The first position of s in a, or -1. */
    public static int indexOf(String[] a, String s) {
        return ArrayUtils.indexOf(a, s);
    }
}
