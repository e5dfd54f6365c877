// Stand-in for the host program's com.zentaria.util.classes.exprparser.ExprParser (the host is not part of this project).
package com.zentaria.util.classes.exprparser;

import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses expression text into a tree of {@link ExprNode}s.
 * <p>Node types and their children:
 * <ul>
 * <li>{@link #EXPRESSION} (0): the whole expression, or one in parentheses; child: the expression.</li>
 * <li>{@link #ADDITIVE} (5) "+ -", {@link #MULTIPLICATIVE} (7) "* / × · :", {@link #POWER} (9) "^",
 * {@link #RELATIONAL} (17) "&lt; &lt;= &gt; &gt;= == != &amp;&amp; ||": binary operations; children: left, operator, right.</li>
 * <li>{@link #UNIT} (11): a value with a unit in brackets, "2[m/s]"; children: value, unit.</li>
 * <li>{@link #PREFIX} (15): "-a", "+a", "!a"; children: operator, operand.</li>
 * <li>{@link #POSTFIX} (20): "aᵀ"; children: operand, operator.</li>
 * <li>{@link #VECTOR} (25): "{a, b, c}"; children: the elements.</li>
 * <li>{@link #FUNCTION} (28): "f(a, b)"; children: the name (an identifier), then the arguments.</li>
 * <li>{@link #NUMBER} (29), {@link #IDENTIFIER} (30) (scoped names like root.comp1.u, and "∇u"),
 * {@link #OPERATOR} (31): leaves.</li>
 * </ul>
 */
public class ExprParser {

    public static final int EXPRESSION = 0;
    public static final int ADDITIVE = 5;
    public static final int MULTIPLICATIVE = 7;
    public static final int POWER = 9;
    public static final int UNIT = 11;
    public static final int PREFIX = 15;
    public static final int RELATIONAL = 17;
    public static final int POSTFIX = 20;
    public static final int VECTOR = 25;
    public static final int FUNCTION = 28;
    public static final int NUMBER = 29;
    public static final int IDENTIFIER = 30;
    public static final int OPERATOR = 31;

    private static final char NABLA = '\u2207';
    private static final char TRANSPOSE = '\u1D40';

    private final String src;
    private final boolean allowUnits;
    private final List<int[]> tokens = new ArrayList<int[]>(); // {start, end, kind}
    private int pos;

    private static final int T_NUMBER = 0;
    private static final int T_IDENT = 1;
    private static final int T_OP = 2;

    private ExprParser(String src, boolean allowUnits) {
        this.src = src;
        this.allowUnits = allowUnits;
    }

    /**
     * Parses the expression text. With allowUnits, values may carry units in brackets;
     * with allowEmpty, an empty text gives an expression node without a child.
     */
    public static ExprNode parse(String expr, boolean allowUnits, boolean allowEmpty) {
        ExprParser p = new ExprParser(expr, allowUnits);
        p.tokenize();
        if (p.tokens.isEmpty()) {
            if (allowEmpty) {
                return new ExprNode(EXPRESSION, expr.trim(), false);
            }
            throw p.error("Empty_expression", 0);
        }
        ExprNode body = p.parseLogic();
        if (p.pos < p.tokens.size()) {
            throw p.error("Unexpected_X_in_expression#" + p.text(p.pos), p.tokens.get(p.pos)[0]);
        }
        return new ExprNode(EXPRESSION, expr.trim(), false, body);
    }

    private FlException error(String message, int at) {
        FlException e = new FlException(message);
        e.addParameterPair("Expression", src);
        e.addParameterPair("Position", Integer.toString(at));
        return e;
    }

    private static boolean isIdentStart(char c) {
        return c == '_' || c == NABLA || (Character.isLetter(c) && c != TRANSPOSE);
    }

    private static boolean isIdentPart(char c) {
        return c == '_' || c == '.' || Character.isDigit(c) || (Character.isLetter(c) && c != TRANSPOSE);
    }

    private void tokenize() {
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                while (i < n && Character.isDigit(src.charAt(i))) {
                    i++;
                }
                if (i < n && src.charAt(i) == '.') {
                    i++;
                    while (i < n && Character.isDigit(src.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(src.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(src.charAt(i))) {
                            i++;
                        }
                    }
                }
                tokens.add(new int[] { start, i, T_NUMBER });
            } else if (isIdentStart(c)) {
                i++;
                while (i < n && isIdentPart(src.charAt(i))) {
                    i++;
                }
                while (src.charAt(i - 1) == '.') {
                    i--;
                }
                tokens.add(new int[] { start, i, T_IDENT });
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("!=")
                        || two.equals("&&") || two.equals("||")) {
                    i += 2;
                } else if ("+-*/^\u00D7\u00B7:<>!()[]{},".indexOf(c) >= 0 || c == TRANSPOSE) {
                    i++;
                } else {
                    throw error("Unexpected_X_in_expression#" + c, i);
                }
                tokens.add(new int[] { start, i, T_OP });
            }
        }
    }

    private String text(int t) {
        int[] tok = tokens.get(t);
        return src.substring(tok[0], tok[1]);
    }

    private boolean atOp(String... ops) {
        if (pos >= tokens.size() || tokens.get(pos)[2] != T_OP) {
            return false;
        }
        String t = text(pos);
        for (String op : ops) {
            if (op.equals(t)) {
                return true;
            }
        }
        return false;
    }

    private void expect(String op) {
        if (!atOp(op)) {
            int at = pos < tokens.size() ? tokens.get(pos)[0] : src.length();
            throw error("Expected_X_in_expression#" + op, at);
        }
        pos++;
    }

    private int startOf(int token) {
        return tokens.get(token)[0];
    }

    private String source(int firstToken) {
        return src.substring(startOf(firstToken), tokens.get(pos - 1)[1]);
    }

    private ExprNode operator() {
        ExprNode op = new ExprNode(OPERATOR, text(pos), false);
        pos++;
        return op;
    }

    private ExprNode parseLogic() {
        int first = pos;
        ExprNode left = parseRelation();
        while (atOp("&&", "||")) {
            ExprNode op = operator();
            ExprNode right = parseRelation();
            left = new ExprNode(RELATIONAL, source(first), false, left, op, right);
        }
        return left;
    }

    private ExprNode parseRelation() {
        int first = pos;
        ExprNode left = parseAdditive();
        while (atOp("<", "<=", ">", ">=", "==", "!=")) {
            ExprNode op = operator();
            ExprNode right = parseAdditive();
            left = new ExprNode(RELATIONAL, source(first), false, left, op, right);
        }
        return left;
    }

    private ExprNode parseAdditive() {
        int first = pos;
        ExprNode left = parseMultiplicative();
        while (atOp("+", "-")) {
            ExprNode op = operator();
            ExprNode right = parseMultiplicative();
            left = new ExprNode(ADDITIVE, source(first), false, left, op, right);
        }
        return left;
    }

    private ExprNode parseMultiplicative() {
        int first = pos;
        ExprNode left = parseUnary();
        while (atOp("*", "/", "\u00D7", "\u00B7", ":")) {
            ExprNode op = operator();
            ExprNode right = parseUnary();
            left = new ExprNode(MULTIPLICATIVE, source(first), false, left, op, right);
        }
        return left;
    }

    private ExprNode parseUnary() {
        int first = pos;
        if (atOp("-", "+", "!")) {
            ExprNode op = operator();
            ExprNode operand = parseUnary();
            return new ExprNode(PREFIX, source(first), false, op, operand);
        }
        return parsePower();
    }

    private ExprNode parsePower() {
        int first = pos;
        ExprNode base = parsePostfix();
        if (atOp("^")) {
            ExprNode op = operator();
            ExprNode exponent = parseUnary();
            return new ExprNode(POWER, source(first), false, base, op, exponent);
        }
        return base;
    }

    private ExprNode parsePostfix() {
        int first = pos;
        ExprNode node = parsePrimary();
        while (true) {
            if (atOp("[")) {
                if (!allowUnits) {
                    throw error("Units_are_not_allowed_here", startOf(pos));
                }
                pos++;
                ExprNode unit = parseLogic();
                expect("]");
                node = new ExprNode(UNIT, source(first), false, node, unit);
            } else if (atOp(String.valueOf(TRANSPOSE))) {
                ExprNode op = operator();
                node = new ExprNode(POSTFIX, source(first), false, node, op);
            } else {
                return node;
            }
        }
    }

    private ExprNode parsePrimary() {
        if (pos >= tokens.size()) {
            throw error("Unexpected_end_of_expression", src.length());
        }
        int first = pos;
        int kind = tokens.get(pos)[2];
        if (kind == T_NUMBER) {
            return new ExprNode(NUMBER, text(pos++), false);
        }
        if (kind == T_IDENT) {
            ExprNode name = new ExprNode(IDENTIFIER, text(pos++), false);
            if (!atOp("(")) {
                return name;
            }
            pos++;
            List<ExprNode> args = parseList(")");
            ExprNode call = new ExprNode(FUNCTION, source(first), false, name);
            for (ExprNode arg : args) {
                call.addChild(arg);
            }
            return call;
        }
        if (atOp("(")) {
            pos++;
            ExprNode inner = parseLogic();
            expect(")");
            return new ExprNode(EXPRESSION, source(first), true, inner);
        }
        if (atOp("{")) {
            pos++;
            List<ExprNode> elements = parseList("}");
            ExprNode vector = new ExprNode(VECTOR, source(first), false);
            for (ExprNode e : elements) {
                vector.addChild(e);
            }
            return vector;
        }
        throw error("Unexpected_X_in_expression#" + text(pos), startOf(pos));
    }

    /** Comma-separated expressions up to the closing token (which is consumed). */
    private List<ExprNode> parseList(String close) {
        List<ExprNode> ret = new ArrayList<ExprNode>();
        if (atOp(close)) {
            pos++;
            return ret;
        }
        ret.add(parseLogic());
        while (atOp(",")) {
            pos++;
            ret.add(parseLogic());
        }
        expect(close);
        return ret;
    }
}
