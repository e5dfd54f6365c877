// Stand-in for the host program's com.zentaria.util.methods.ArrayUtils (the host is not part of this project).
package com.zentaria.util.methods;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    public static int[] copy(int[] a) {
        return a.clone();
    }

    /** Whether a holds v. */
    public static boolean contains(int[] a, int v) {
        return indexOf(a, v) >= 0;
    }

    /** Whether a holds an entry equal to o (o may be null). */
    public static boolean contains(Object[] a, Object o) {
        return indexOf(a, o) >= 0;
    }

    /** Same as {@link #contains(int[], int)}. */
    public static boolean containsInt(int[] a, int v) {
        return contains(a, v);
    }

    /** Same as {@link #contains(Object[], Object)}. */
    public static boolean containsString(String[] a, String s) {
        return contains(a, s);
    }

    /** Same as {@link #contains(Object[], Object)}. */
    public static boolean containsItem(Object[] a, Object o) {
        return contains(a, o);
    }

    /** The first position of v in a, or -1. */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** The first position of an entry equal to o in a, or -1. */
    public static int indexOf(Object[] a, Object o) {
        for (int i = 0; i < a.length; i++) {
            if (o == null ? a[i] == null : o.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /** All the arrays one after the other. */
    public static int[] concat(int[]... arrays) {
        int n = 0;
        for (int[] a : arrays) {
            n += a.length;
        }
        int[] ret = new int[n];
        int k = 0;
        for (int[] a : arrays) {
            System.arraycopy(a, 0, ret, k, a.length);
            k += a.length;
        }
        return ret;
    }

    /** All the arrays one after the other, in an array of the arrays' declared element type. */
    @SafeVarargs
    public static <T> T[] concat(T[]... arrays) {
        int n = 0;
        for (T[] a : arrays) {
            n += a.length;
        }
        T[] ret = newArray(arrays.getClass().getComponentType().getComponentType(), n);
        int k = 0;
        for (T[] a : arrays) {
            System.arraycopy(a, 0, ret, k, a.length);
            k += a.length;
        }
        return ret;
    }

    /** Same as {@link #concat(Object[][])}. */
    @SafeVarargs
    public static <T> T[] concatArrays(T[]... arrays) {
        return concat(arrays);
    }

    /** The entries of a, then those of b that a lacks; no entry twice. */
    public static int[] union(int[] a, int[] b) {
        int[] ret = new int[a.length + b.length];
        int n = 0;
        for (int v : concat(a, b)) {
            if (!holds(ret, n, v)) {
                ret[n++] = v;
            }
        }
        return Arrays.copyOf(ret, n);
    }

    /** The entries of a, then those of b that a lacks; no entry twice. */
    public static <T> T[] union(T[] a, T[] b) {
        List<T> ret = new ArrayList<T>();
        for (T[] arr : Arrays.asList(a, b)) {
            for (T o : arr) {
                if (!ret.contains(o)) {
                    ret.add(o);
                }
            }
        }
        return ret.toArray(newArray(a.getClass().getComponentType(), 0));
    }

    /** Same as {@link #union(Object[], Object[])}. */
    public static <T> T[] merge(T[] a, T[] b) {
        return union(a, b);
    }

    /** The entries of a that b also holds, in the order of a; no entry twice. */
    public static int[] intersection(int[] a, int[] b) {
        int[] ret = new int[a.length];
        int n = 0;
        for (int v : a) {
            if (contains(b, v) && !holds(ret, n, v)) {
                ret[n++] = v;
            }
        }
        return Arrays.copyOf(ret, n);
    }

    /** The entries of a that b also holds, in the order of a; no entry twice. */
    public static <T> T[] intersection(T[] a, T[] b) {
        List<T> ret = new ArrayList<T>();
        for (T o : a) {
            if (contains(b, o) && !ret.contains(o)) {
                ret.add(o);
            }
        }
        return ret.toArray(newArray(a.getClass().getComponentType(), 0));
    }

    /** Same as {@link #intersection(int[], int[])}. */
    public static int[] intersect(int[] a, int[] b) {
        return intersection(a, b);
    }

    /** Same as {@link #intersection(Object[], Object[])}. */
    public static <T> T[] intersect(T[] a, T[] b) {
        return intersection(a, b);
    }

    /** The entries of a that b lacks, in the order of a. */
    public static int[] difference(int[] a, int[] b) {
        int[] ret = new int[a.length];
        int n = 0;
        for (int v : a) {
            if (!contains(b, v)) {
                ret[n++] = v;
            }
        }
        return Arrays.copyOf(ret, n);
    }

    /** The entries from (inclusive) to to (exclusive). */
    public static int[] subArray(int[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    /** The entries from (inclusive) to to (exclusive). */
    public static <T> T[] copyOfRange(T[] a, int from, int to) {
        return Arrays.copyOfRange(a, from, to);
    }

    /** a without the entries at the given positions. */
    public static <T> T[] removeIndex(T[] a, int[] positions) {
        List<T> ret = new ArrayList<T>();
        for (int i = 0; i < a.length; i++) {
            if (!contains(positions, i)) {
                ret.add(a[i]);
            }
        }
        return ret.toArray(newArray(a.getClass().getComponentType(), 0));
    }

    /** Each entry of a plus v. */
    public static int[] add(int[] a, int v) {
        int[] ret = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            ret[i] = a[i] + v;
        }
        return ret;
    }

    /** The largest entry of a. */
    public static int max(int[] a) {
        int ret = Integer.MIN_VALUE;
        for (int v : a) {
            ret = Math.max(ret, v);
        }
        return ret;
    }

    /** Same as {@link #max(int[])}. */
    public static int maxValue(int[] a) {
        return max(a);
    }

    /** Same as {@link #max(int[])}. */
    public static int maxInt(int[] a) {
        return max(a);
    }

    /** Same as {@link #max(int[])} (the highest dimension of a list of dimensions). */
    public static int toIndex(int[] a) {
        return max(a);
    }

    /** Same as {@link #max(int[])} (the highest dimension of a list of dimensions). */
    public static int toInt(int[] a) {
        return max(a);
    }

    /** Same as {@link #max(int[])} (the highest dimension of a list of dimensions). */
    public static int dimensionOf(int[] a) {
        return max(a);
    }

    /** The largest entry of a (NaN for none). */
    public static double maxDouble(double[] a) {
        double ret = a.length == 0 ? Double.NaN : a[0];
        for (double v : a) {
            ret = Math.max(ret, v);
        }
        return ret;
    }

    /** The smallest entry of a (NaN for none). */
    public static double minDouble(double[] a) {
        double ret = a.length == 0 ? Double.NaN : a[0];
        for (double v : a) {
            ret = Math.min(ret, v);
        }
        return ret;
    }

    public static double sum(double[] a) {
        double ret = 0;
        for (double v : a) {
            ret += v;
        }
        return ret;
    }

    /** The product of the entries (1 for none). */
    public static int product(int[] a) {
        int ret = 1;
        for (int v : a) {
            ret *= v;
        }
        return ret;
    }

    /** Same as {@link #product(int[])}. */
    public static int prod(int[] a) {
        return product(a);
    }

    /** The rows of the list as a matrix whose element type is type. */
    public static <T> T[][] toArray(List<T[]> rows, Class<T> type) {
        T[][] ret = newArray(newArray(type, 0).getClass(), rows.size());
        return rows.toArray(ret);
    }

    private static boolean holds(int[] a, int n, int v) {
        for (int i = 0; i < n; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(Class<?> type, int n) {
        return (T[]) Array.newInstance(type, n);
    }
}
