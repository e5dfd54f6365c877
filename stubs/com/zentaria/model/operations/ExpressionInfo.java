// Stand-in for the host program's com.zentaria.model.operations.ExpressionInfo (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplPostInfo;
import com.zentaria.model.internal.PropFeature;

/** Gives a plot node the default expressions of a physics interface, from its post-processing info. */
public class ExpressionInfo {

    /** An expression, or array of expressions, with descriptions. */
    public static class Data {
        private final String[] exprs;
        private final String[] descrs;

        public Data(String expr, String descr) {
            this(new String[] {expr}, new String[] {descr});
        }

        public Data(String[] exprs, String[] descrs) {
            this.exprs = exprs;
            this.descrs = descrs;
        }

        public String getExpr() {
            return exprs.length > 0 ? exprs[0] : null;
        }

        public String getDescr() {
            return descrs.length > 0 && descrs[0] != null ? descrs[0] : "";
        }

        public String[] getArrayExpr() {
            return exprs;
        }

        public String[] getArrayDescr() {
            return descrs;
        }
    }

    /** Sets the plot node the defaults are asked for (null when done); nothing here reads it back, so none is kept. */
    public void setFeature(PropFeature feature) {
    }

    private static IApplPostInfo info(IApplMode mode) {
        return mode != null ? mode.getPostInfo() : null;
    }

    /** The default scalar expression and its description, or null. */
    public Data getDefaultExprAndDescr(IApplMode mode) {
        IApplPostInfo info = info(mode);
        String[] s = info != null ? info.getScalarPlotDefault(mode.getNSDims(), mode) : null;
        if (s == null || s.length == 0 || s[0] == null)
            return null;
        return new Data(s[0], s.length > 1 ? s[1] : "");
    }

    /** The default vector (array) expression, or null. */
    public Data getDefaultArrayExpr(IApplMode mode) {
        IApplPostInfo info = info(mode);
        String v = info != null ? info.getVectorPlotDefault(mode.getNSDims(), mode) : null;
        if (v == null)
            return null;
        String[] exprs = v.split(",");
        return new Data(exprs, new String[exprs.length]);
    }

    /** The default deformation expression, or null. */
    public Data getDefaultDeform(IApplMode mode) {
        IApplPostInfo info = info(mode);
        String v = info != null ? info.getVectorDeformDefault(mode.getNSDims(), mode) : null;
        if (v == null)
            return null;
        String[] exprs = v.split(",");
        return new Data(exprs, new String[exprs.length]);
    }

    /** The default expressions of a multi-expression plot with their descriptions, or null. */
    public Data getDefaultMultiExprAndDescr(IApplMode mode) {
        IApplPostInfo info = info(mode);
        String[][] m = info != null ? info.getMultiScalarPlotDefault(mode.getNSDims(), mode) : null;
        if (m == null || m.length == 0)
            return null;
        return new Data(m[0], m.length > 1 ? m[1] : new String[m[0].length]);
    }
}
