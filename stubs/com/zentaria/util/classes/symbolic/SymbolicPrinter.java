// Stand-in for the host program's com.zentaria.util.classes.symbolic.SymbolicPrinter (the host is not part of this project).
package com.zentaria.util.classes.symbolic;

import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;

/** Prints parsed expressions ({@link ExprNode} trees) back to text. */
public class SymbolicPrinter {

    private static final SymbolicPrinter INSTANCE = new SymbolicPrinter();

    public static SymbolicPrinter getInstance() {
        return INSTANCE;
    }

    /**
     * The text of the expression, without white space; identifiers equal to names[i] are
     * printed as replacements[i].
     */
    public String toText(ExprNode node, String[] names, String[] replacements) {
        StringBuilder sb = new StringBuilder();
        print(node, names, replacements, sb);
        return sb.toString();
    }

    private void print(ExprNode node, String[] names, String[] replacements, StringBuilder sb) {
        switch (node.getType()) {
        case ExprParser.EXPRESSION:
            if (node.isGrouped()) {
                sb.append('(');
            }
            if (node.getChildCount() > 0) {
                print(node.getChild(0), names, replacements, sb);
            }
            if (node.isGrouped()) {
                sb.append(')');
            }
            break;
        case ExprParser.UNIT:
            print(node.getChild(0), names, replacements, sb);
            sb.append('[');
            print(node.getChild(1), names, replacements, sb);
            sb.append(']');
            break;
        case ExprParser.VECTOR:
            sb.append('{');
            printList(node, 0, names, replacements, sb);
            sb.append('}');
            break;
        case ExprParser.FUNCTION:
            print(node.getChild(0), names, replacements, sb);
            sb.append('(');
            printList(node, 1, names, replacements, sb);
            sb.append(')');
            break;
        case ExprParser.IDENTIFIER:
            String name = node.getText();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    name = replacements[i];
                    break;
                }
            }
            sb.append(name);
            break;
        case ExprParser.NUMBER:
        case ExprParser.OPERATOR:
            sb.append(node.getText());
            break;
        default: // operations: their children in order
            for (int i = 0; i < node.getChildCount(); i++) {
                print(node.getChild(i), names, replacements, sb);
            }
        }
    }

    private void printList(ExprNode node, int from, String[] names, String[] replacements, StringBuilder sb) {
        for (int i = from; i < node.getChildCount(); i++) {
            if (i > from) {
                sb.append(',');
            }
            print(node.getChild(i), names, replacements, sb);
        }
    }
}
