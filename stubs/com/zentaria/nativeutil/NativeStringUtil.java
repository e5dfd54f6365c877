// Stand-in for the host program's com.zentaria.nativeutil.NativeStringUtil (the host is not part of this project).
package com.zentaria.nativeutil;

import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.classes.symbolic.SymbolicPrinter;
import com.zentaria.util.exceptions.FlException;

/** Converts expression texts to the host's native form. */
public class NativeStringUtil {

    /** The expression in canonical form (parsed and printed back, without white space); text that does not parse, trimmed. */
    public static String convert(String expr) {
        try {
            return SymbolicPrinter.getInstance().toText(ExprParser.parse(expr, true, false), new String[0], new String[0]);
        } catch (FlException e) {
            return expr.trim();
        }
    }
}
