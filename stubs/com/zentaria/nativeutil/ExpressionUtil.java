// Stand-in for the host program's com.zentaria.nativeutil.ExpressionUtil (the host is not part of this project).
package com.zentaria.nativeutil;

import com.zentaria.util.exceptions.FlException;

/** Expression text helpers. */
public class ExpressionUtil {

    /** A constant expression by its value ("cos(0)" gives "1"); any other expression as it is. */
    public static String simplify(String expr) {
        try {
            return ExpressionEvaluator.evaluate(expr);
        } catch (FlException e) {
            return expr;
        }
    }
}
