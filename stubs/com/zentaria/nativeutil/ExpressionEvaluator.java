// Stand-in for the host program's com.zentaria.nativeutil.ExpressionEvaluator (the host is not part of this project).
package com.zentaria.nativeutil;

import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.exceptions.FlException;

/** Evaluates constant expressions: numbers combined by arithmetic, comparisons and elementary functions. */
public class ExpressionEvaluator {

    /**
     * The value of a constant expression as text ("0", "3", "0.5", "1.0E-4"); throws
     * FlException if the expression is not constant (names a variable, has a unit, ...).
     */
    public static String evaluate(String expr) {
        double v = value(ExprParser.parse(expr, true, false));
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new FlException("Expression_has_no_finite_value#" + expr);
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    private static double value(ExprNode node) {
        switch (node.getType()) {
        case ExprParser.EXPRESSION:
            return value(node.getChild(0));
        case ExprParser.NUMBER:
            return Double.parseDouble(node.getText());
        case ExprParser.PREFIX: {
            double a = value(node.getChild(1));
            String op = node.getChild(0).getText();
            return op.equals("-") ? -a : op.equals("!") ? (a == 0 ? 1 : 0) : a;
        }
        case ExprParser.ADDITIVE:
        case ExprParser.MULTIPLICATIVE:
        case ExprParser.POWER:
        case ExprParser.RELATIONAL:
            return binary(node.getChild(1).getText(), value(node.getChild(0)), value(node.getChild(2)));
        case ExprParser.FUNCTION:
            return function(node);
        default:
            throw new FlException("Expression_is_not_constant#" + node.getText());
        }
    }

    private static double binary(String op, double a, double b) {
        switch (op) {
        case "+": return a + b;
        case "-": return a - b;
        case "*": return a * b;
        case "/": return a / b;
        case "^": return Math.pow(a, b);
        case "<": return a < b ? 1 : 0;
        case "<=": return a <= b ? 1 : 0;
        case ">": return a > b ? 1 : 0;
        case ">=": return a >= b ? 1 : 0;
        case "==": return a == b ? 1 : 0;
        case "!=": return a != b ? 1 : 0;
        case "&&": return a != 0 && b != 0 ? 1 : 0;
        case "||": return a != 0 || b != 0 ? 1 : 0;
        default: throw new FlException("Operator_X_has_no_scalar_value#" + op);
        }
    }

    private static double function(ExprNode node) {
        String name = node.getChild(0).getText();
        double[] args = new double[node.getChildCount() - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = value(node.getChild(i + 1));
        }
        if (args.length == 1) {
            double x = args[0];
            switch (name) {
            case "sin": return Math.sin(x);
            case "cos": return Math.cos(x);
            case "tan": return Math.tan(x);
            case "asin": return Math.asin(x);
            case "acos": return Math.acos(x);
            case "atan": return Math.atan(x);
            case "exp": return Math.exp(x);
            case "log": return Math.log(x);
            case "sqrt": return Math.sqrt(x);
            case "abs": return Math.abs(x);
            default: break;
            }
        } else if (args.length == 2) {
            switch (name) {
            case "min": return Math.min(args[0], args[1]);
            case "max": return Math.max(args[0], args[1]);
            case "atan2": return Math.atan2(args[0], args[1]);
            default: break;
            }
        }
        throw new FlException("Expression_is_not_constant#" + node.getText());
    }
}
