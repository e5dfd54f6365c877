// Stand-in for the host program's com.zentaria.util.methods.ArrayUtils (the host is not part of this project).
package com.zentaria.util.methods;

public class ArrayUtils {

    /** A new array of n entries, each set to value. */
    public static double[] filled(int n, double value) {
        double[] ret = new double[n];
        java.util.Arrays.fill(ret, value);
        return ret;
    }

    /** Same as {@link #filled(int, double)}. */
    public static double[] fill(int n, double value) {
        return filled(n, value);
    }

    public static double[] copy(double[] a) {
        return a.clone();
    }

    /** The integers first, first+step, ... up to and including last. */
    public static int[] range(int first, int step, int last) {
        int n = Math.max(0, (last - first) / step + 1);
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            ret[i] = first + i * step;
        }
        return ret;
    }
}
