// Stand-in for the host program's com.zentaria.util.methods.StringArrayUtil (the host is not part of this project).
package com.zentaria.util.methods;

/** String array helpers (see also {@link StringUtil}). */
public class StringArrayUtil {

    /** Whether a holds s. */
    public static boolean contains(String[] a, String s) {
        return StringUtil.contains(a, s);
    }
}
