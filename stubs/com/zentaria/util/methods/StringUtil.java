// Stand-in for the host program's com.zentaria.util.methods.StringUtil (the host is not part of this project).
package com.zentaria.util.methods;

import com.zentaria.util.classes.ExprTerms;

import java.util.Arrays;
import java.util.HashSet;

/** String and string-array helpers. Scoped names are dot-separated, e.g. {@code root.comp1.u}. */
public class StringUtil {

    private static final String ROOT = "root.";

    /** Whether a holds an entry equal to s. */
    public static boolean contains(Object[] a, Object s) {
        return indexOf(a, s) >= 0;
    }

    /** The first position of an entry equal to s in a, or -1. */
    public static int indexOf(Object[] a, Object s) {
        return ArrayUtils.indexOf(a, s);
    }

    /** Whether a and b hold the same values, in any order. */
    public static boolean sameValues(String[] a, String[] b) {
        return new HashSet<String>(Arrays.asList(a)).equals(new HashSet<String>(Arrays.asList(b)));
    }

    public static String[] copy(String[] a) {
        return a == null ? null : a.clone();
    }

    /** A copy of the matrix and of each of its rows. */
    public static String[][] deepCopy(String[][] m) {
        if (m == null) {
            return null;
        }
        String[][] ret = new String[m.length][];
        for (int i = 0; i < m.length; i++) {
            ret[i] = copy(m[i]);
        }
        return ret;
    }

    /** Sets every entry of the table to value; returns the table. */
    public static String[][] fill(String[][] table, String value) {
        for (String[] row : table) {
            Arrays.fill(row, value);
        }
        return table;
    }

    /** A new array of n entries, each set to value. */
    public static String[] filledArray(int n, String value) {
        String[] ret = new String[n];
        Arrays.fill(ret, value);
        return ret;
    }

    /** The transposed matrix (rows become columns). */
    public static String[][] transpose(String[][] m) {
        int cols = m.length == 0 ? 0 : m[0].length;
        String[][] ret = new String[cols][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < cols; j++) {
                ret[j][i] = m[i][j];
            }
        }
        return ret;
    }

    /** Same as {@link #transpose(String[][])}. */
    public static String[][] convertMatrix(String[][] m) {
        return transpose(m);
    }

    /** Each entry of a with prefix put before it. */
    public static String[] prefixAll(String prefix, String[] a) {
        String[] ret = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            ret[i] = prefix + a[i];
        }
        return ret;
    }

    /** Same as {@link #prefixAll(String, String[])}. */
    public static String[] prependAll(String prefix, String[] a) {
        return prefixAll(prefix, a);
    }

    /** first followed by the entries of rest. */
    public static String[] combine(String first, String[] rest) {
        return ArrayUtils.concat(new String[] { first }, rest);
    }

    /** The entries one after the other, without separator. */
    public static String join(String[] a) {
        return join(a, "");
    }

    /** The entries joined by separator. */
    public static String join(String[] a, String separator) {
        return String.join(separator, a);
    }

    /** The decimal form of each entry. */
    public static String[] toStrings(int[] a) {
        String[] ret = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            ret[i] = Integer.toString(a[i]);
        }
        return ret;
    }

    /** The values of a vector as strings. */
    public static String[] toStringArray(ExprTerms vector) {
        int n = vector.getSize()[0];
        String[] ret = new String[n];
        for (int i = 0; i < n; i++) {
            ret[i] = String.valueOf(vector.get(new int[] { i }));
        }
        return ret;
    }

    /** The text shown for a name: the name itself. */
    public static String toText(String name) {
        return name;
    }

    /** s left-aligned in a field of width characters, filled with spaces. */
    public static String pad(int width, String s) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** A resource key made from a text: surrounding white space removed, inner runs of white space as "_". */
    public static String toResourceKey(String text) {
        return text.trim().replaceAll("\\s+", "_");
    }

    /** name with every character that may not appear in an identifier replaced by "_". */
    public static String toIdentifier(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /** name without its leading "root." scope, if it has one. */
    public static String stripRoot(String name) {
        return name.startsWith(ROOT) ? name.substring(ROOT.length()) : name;
    }

    /** Same as {@link #stripRoot(String)}. */
    public static String removeRoot(String name) {
        return stripRoot(name);
    }

    /** Same as {@link #stripRoot(String)}: the name in the form used inside the model. */
    public static String normalize(String name) {
        return stripRoot(name);
    }

    /** Same as {@link #stripRoot(String)}: the name as shown to a user. */
    public static String sanitizeName(String name) {
        return stripRoot(name);
    }

    /** The part of a scoped name after its last dot (the whole name if it has none). */
    public static String lastSegment(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Same as {@link #lastSegment(String)}. */
    public static String getBaseName(String name) {
        return lastSegment(name);
    }

    /** The scope of a scoped name: the part up to and including its last dot ("" if it has none). */
    public static String scopePrefix(String name) {
        return name.substring(0, name.lastIndexOf('.') + 1);
    }

    /** Same as {@link #scopePrefix(String)}. */
    public static String getScopePrefix(String name) {
        return scopePrefix(name);
    }

    /** Same as {@link #scopePrefix(String)}. */
    public static String scopeOf(String name) {
        return scopePrefix(name);
    }

    /** Whether name is a plain identifier: a letter or "_", then letters, digits or "_". */
    public static boolean isValidName(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /** Same as {@link #isValidName(String)}. */
    public static boolean isValidVarName(String name) {
        return isValidName(name);
    }

    /** Same as {@link #isValidName(String)}. */
    public static boolean isValidVariableName(String name) {
        return isValidName(name);
    }

    /** Whether name is a variable name, possibly scoped: identifiers joined by dots. */
    public static boolean isVariableName(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_0-9][A-Za-z0-9_]*)*");
    }
}
