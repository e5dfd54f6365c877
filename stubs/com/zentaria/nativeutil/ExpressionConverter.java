// Stand-in for the host program's com.zentaria.nativeutil.ExpressionConverter (the host is not part of this project).
package com.zentaria.nativeutil;

import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.interfaces.IUnitConverter;

/** Converts model expressions to the form the solver reads. */
public class ExpressionConverter {

    /**
     * The expression in canonical form (see {@link NativeStringUtil#convert(String)}); units in
     * brackets are kept as written, so the converter is not needed. hasUnits[0] is set to whether
     * the expression has values with units.
     */
    public static String convert(String expr, IUnitConverter converter, boolean[] hasUnits) {
        String ret = NativeStringUtil.convert(expr);
        if (hasUnits != null && hasUnits.length > 0) {
            try {
                hasUnits[0] = hasUnit(ExprParser.parse(ret, true, false));
            } catch (com.zentaria.util.exceptions.FlException e) {
                hasUnits[0] = false;
            }
        }
        return ret;
    }

    private static boolean hasUnit(ExprNode node) {
        if (node.getType() == ExprParser.UNIT) {
            return true;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            if (hasUnit(node.getChild(i))) {
                return true;
            }
        }
        return false;
    }
}
