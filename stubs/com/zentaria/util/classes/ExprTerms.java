// Stand-in for the host program's com.zentaria.util.classes.ExprTerms (the host is not part of this project).
package com.zentaria.util.classes;

import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

/**
 * Numeric terms: a vector, or a matrix of points given as the geometry gives vertex
 * coordinates (one row per coordinate, one column per point). Operations return new terms,
 * except {@link #axpy(double, int[])}.
 */
public class ExprTerms {

    private final int[] size;
    private final double[] data;

    /** A vector. */
    public ExprTerms(double[] vector) {
        this(new int[] { vector.length }, vector.clone());
    }

    /** A matrix of points: coords[i][k] is coordinate i of point k. */
    public ExprTerms(double[][] coords) {
        this(new int[] { coords.length, coords.length == 0 ? 0 : coords[0].length },
                new double[coords.length * (coords.length == 0 ? 0 : coords[0].length)]);
        for (int i = 0; i < coords.length; i++) {
            System.arraycopy(coords[i], 0, data, i * size[1], size[1]);
        }
    }

    private ExprTerms(int[] size, double[] data) {
        this.size = size;
        this.data = data;
    }

    private boolean isMatrix() {
        return size.length == 2;
    }

    private int offset(int[] index) {
        return isMatrix() ? index[0] * size[1] + (index.length > 1 ? index[1] : 0) : index[0];
    }

    /** The size: {n} for a vector, {coordinates, points} for a matrix. */
    public int[] getSize() {
        return size.clone();
    }

    /** Same as {@link #getSize()}. */
    public int[] values() {
        return getSize();
    }

    /** The value at the index. */
    public double getValue(int[] index) {
        return data[offset(index)];
    }

    /** Same as {@link #getValue(int[])}. */
    public double get(int[] index) {
        return getValue(index);
    }

    /** Same as {@link #getValue(int[])}. */
    public double component(int[] index) {
        return getValue(index);
    }

    /** Point k of a matrix as a vector of at least 3 coordinates (missing ones 0); of a vector, k=0 is the vector. */
    public ExprTerms row(int k) {
        if (!isMatrix()) {
            if (k != 0) {
                throw new IndexOutOfBoundsException("Row " + k + " of a vector");
            }
            return new ExprTerms(data);
        }
        double[] ret = new double[Math.max(3, size[0])];
        for (int i = 0; i < size[0]; i++) {
            ret[i] = data[i * size[1] + k];
        }
        return new ExprTerms(ret);
    }

    /** Same as {@link #row(int)}: the coordinates of point k. */
    public ExprTerms vertex(int k) {
        return row(k);
    }

    /** A copy with coordinate i of every point (entry i of a vector) set to value. */
    public ExprTerms withComponent(int i, double value) {
        if (!isMatrix()) {
            double[] ret = Arrays.copyOf(data, Math.max(data.length, i + 1));
            ret[i] = value;
            return new ExprTerms(ret);
        }
        int rows = Math.max(size[0], i + 1);
        double[] ret = Arrays.copyOf(data, rows * size[1]);
        Arrays.fill(ret, i * size[1], (i + 1) * size[1], value);
        return new ExprTerms(new int[] { rows, size[1] }, ret);
    }

    /** Same as {@link #withComponent(int, double)}. */
    public ExprTerms setComponent(int i, double value) {
        return withComponent(i, value);
    }

    /** Adds a to the value at the index, in place; returns these terms. */
    public ExprTerms axpy(double a, int[] index) {
        data[offset(index)] += a;
        return this;
    }

    private ExprTerms combine(ExprTerms o, int sign) {
        if (isMatrix() || o.isMatrix()) {
            if (!Arrays.equals(size, o.size)) {
                throw new FlException("Sizes_do_not_match");
            }
            double[] ret = data.clone();
            for (int i = 0; i < ret.length; i++) {
                ret[i] += sign * o.data[i];
            }
            return new ExprTerms(size.clone(), ret);
        }
        double[] ret = Arrays.copyOf(data, Math.max(data.length, o.data.length));
        for (int i = 0; i < o.data.length; i++) {
            ret[i] += sign * o.data[i];
        }
        return new ExprTerms(ret);
    }

    public ExprTerms plus(ExprTerms o) {
        return combine(o, 1);
    }

    public ExprTerms minus(ExprTerms o) {
        return combine(o, -1);
    }

    /** Every value times factor. */
    public ExprTerms scale(double factor) {
        double[] ret = data.clone();
        for (int i = 0; i < ret.length; i++) {
            ret[i] *= factor;
        }
        return new ExprTerms(size.clone(), ret);
    }

    public ExprTerms negate() {
        return scale(-1);
    }

    /** The opposite direction (additive inverse). */
    public ExprTerms inverse() {
        return negate();
    }

    /** The length {|v|}, as terms of one value. */
    public ExprTerms norm() {
        return new ExprTerms(new double[] { Math.sqrt(dotValue(this)) });
    }

    /** Same as {@link #norm()}: for a cross product, how far from parallel its factors are. */
    public ExprTerms perpendicular() {
        return norm();
    }

    /** The vector scaled to length 1. */
    public ExprTerms normalize() {
        return scale(1.0 / norm().data[0]);
    }

    private double dotValue(ExprTerms o) {
        double ret = 0;
        for (int i = 0; i < Math.min(data.length, o.data.length); i++) {
            ret += data[i] * o.data[i];
        }
        return ret;
    }

    /** The scalar product {v.o}, as terms of one value. */
    public ExprTerms dot(ExprTerms o) {
        return new ExprTerms(new double[] { dotValue(o) });
    }

    /** Same as {@link #dot(ExprTerms)}: the projection of o on this direction. */
    public ExprTerms project(ExprTerms o) {
        return dot(o);
    }

    /** The cross product of two vectors of (up to) 3 coordinates. */
    public ExprTerms cross(ExprTerms o) {
        double[] a = Arrays.copyOf(data, 3);
        double[] b = Arrays.copyOf(o.data, 3);
        return new ExprTerms(new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0] });
    }

    /** Every value divided by the single value of o, or by the matching value of o. */
    public ExprTerms divide(ExprTerms o) {
        double[] ret = data.clone();
        for (int i = 0; i < ret.length; i++) {
            ret[i] /= o.data.length == 1 ? o.data[0] : o.data[i];
        }
        return new ExprTerms(size.clone(), ret);
    }

    /** Same as {@link #divide(ExprTerms)}: this vector measured in units of the length o. */
    public ExprTerms projectOnto(ExprTerms o) {
        return divide(o);
    }

    /** The function (sin, cos, tan, exp, log, sqrt, abs, asin, acos, atan) of every value. */
    public ExprTerms apply(String function) {
        double[] ret = data.clone();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = apply(function, ret[i]);
        }
        return new ExprTerms(size.clone(), ret);
    }

    static double apply(String function, double x) {
        switch (function) {
        case "sin": return Math.sin(x);
        case "cos": return Math.cos(x);
        case "tan": return Math.tan(x);
        case "exp": return Math.exp(x);
        case "log": return Math.log(x);
        case "sqrt": return Math.sqrt(x);
        case "abs": return Math.abs(x);
        case "asin": return Math.asin(x);
        case "acos": return Math.acos(x);
        case "atan": return Math.atan(x);
        default: throw new FlException("Unknown_function_X#" + function);
        }
    }
}
