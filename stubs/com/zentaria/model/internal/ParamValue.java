// Stand-in for the host program's com.zentaria.model.internal.ParamValue (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.param.ParamSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The value of one named parameter: a string, an array or a matrix of strings (held as rows). */
public class ParamValue {
    private final String tag;
    private String[][] value;

    public ParamValue(String tag, String[][] value) {
        this.tag = tag;
        this.value = copy(value);
    }

    public String getTag() {
        return tag;
    }

    /** The value as given: a copy of the matrix. */
    public Object getValue() {
        return copy(value);
    }

    public void setValue(Object v) {
        this.value = toMatrix(v);
    }

    public void set(String v, ParamSpec spec) {
        this.value = new String[][] {{v}};
    }

    /** Keeps the value unless the parameter has none yet; then it takes the spec's default. */
    public void updateValue(ParamSpec spec) {
        if ((value == null || value.length == 0) && spec != null && spec.getDefault() != null) {
            this.value = copy(spec.getDefault());
        }
    }

    private String[] flat() {
        List<String> all = new ArrayList<String>();
        if (value != null) {
            for (String[] row : value) {
                all.addAll(Arrays.asList(row));
            }
        }
        return all.toArray(new String[all.size()]);
    }

    public int length() {
        return flat().length;
    }

    public String get() {
        return getString();
    }

    public String get(int i) {
        return flat()[i];
    }

    public String getString() {
        String[] f = flat();
        return f.length > 0 ? f[0] : "";
    }

    public String[] getStringArray() {
        return flat();
    }

    public String[][] getDblStringArray() {
        return copy(value);
    }

    public int getInt() {
        return Integer.parseInt(getString().trim());
    }

    /** The entries arranged as a dims[0] x dims[1] matrix, row by row. */
    public String[][] getMatrix(int[] dims) {
        return getMatrix(0, dims);
    }

    /** The index-th dims[0] x dims[1] matrix of the entries, which hold several such matrices one after another. */
    public String[][] getMatrix(int index, int[] dims) {
        String[] f = flat();
        int rows = dims[0];
        int cols = dims.length > 1 ? dims[1] : 1;
        String[][] m = new String[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int k = index * rows * cols + i * cols + j;
                m[i][j] = k < f.length ? f[k] : "0";
            }
        }
        return m;
    }

    static String[][] toMatrix(Object v) {
        if (v == null) {
            return new String[0][0];
        }
        if (v instanceof String[][]) {
            return copy((String[][]) v);
        }
        if (v instanceof String[]) {
            return new String[][] {((String[]) v).clone()};
        }
        return new String[][] {{String.valueOf(v)}};
    }

    static String[][] copy(String[][] m) {
        if (m == null) {
            return null;
        }
        String[][] c = new String[m.length][];
        for (int i = 0; i < m.length; i++) {
            c[i] = m[i] != null ? m[i].clone() : new String[0];
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParamValue && Arrays.deepEquals(value, ((ParamValue) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.deepToString(value);
    }
}
