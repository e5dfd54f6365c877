// Stand-in for the host program's com.zentaria.nativeutil.parser.ParseUtil (the host is not part of this project).
package com.zentaria.nativeutil.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Work on the identifiers of expression texts. An identifier is a letter or "_" followed by
 * letters, digits, "_" and dots (scoped names such as root.comp1.u); it is a function when
 * "(" follows it, otherwise a variable. Numbers, quoted strings and units in brackets
 * ("2[m/s]") hold no identifiers. Scopes end with a dot, e.g. "root.comp1.ht.".
 */
public class ParseUtil {

    /** Visits the identifiers of an expression. */
    private interface IdentifierVisitor {
        /** The text to put in place of the identifier. */
        String visit(String identifier, boolean function);
    }

    private static String scan(String expr, IdentifierVisitor visitor) {
        StringBuilder out = new StringBuilder(expr.length());
        int n = expr.length();
        int i = 0;
        int brackets = 0;
        while (i < n) {
            char c = expr.charAt(i);
            int start = i;
            if (c == '\'' || c == '"') {
                int end = expr.indexOf(c, i + 1);
                i = end < 0 ? n : end + 1;
                out.append(expr, start, i);
            } else if (c == '[' || c == ']') {
                brackets += c == '[' ? 1 : (brackets > 0 ? -1 : 0);
                out.append(c);
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(expr.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(expr.charAt(i)) || expr.charAt(i) == '.')) {
                    i++;
                }
                if (i + 1 < n && (expr.charAt(i) == 'e' || expr.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (expr.charAt(j) == '+' || expr.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(expr.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(expr.charAt(i))) {
                            i++;
                        }
                    }
                }
                out.append(expr, start, i);
            } else if (c == '_' || Character.isLetter(c)) {
                while (i < n && (expr.charAt(i) == '_' || expr.charAt(i) == '.'
                        || Character.isLetterOrDigit(expr.charAt(i)))) {
                    i++;
                }
                while (expr.charAt(i - 1) == '.') {
                    i--;
                }
                String id = expr.substring(start, i);
                if (brackets > 0) {
                    out.append(id);
                } else {
                    int k = i;
                    while (k < n && Character.isWhitespace(expr.charAt(k))) {
                        k++;
                    }
                    out.append(visitor.visit(id, k < n && expr.charAt(k) == '('));
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The identifiers of the expression: [0] the variables, [1] the functions, each once, in order of appearance. */
    public static String[][] findIdentifiers(String expr) {
        final Set<String> variables = new LinkedHashSet<String>();
        final Set<String> functions = new LinkedHashSet<String>();
        scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                (function ? functions : variables).add(identifier);
                return identifier;
            }
        });
        return new String[][] { variables.toArray(new String[0]), functions.toArray(new String[0]) };
    }

    /** Same as {@link #findIdentifiers(String)}. */
    public static String[][] parseSymbols(String expr) {
        return findIdentifiers(expr);
    }

    /**
     * The expression with each function called functions[i] renamed newFunctions[i] and each
     * variable called variables[i] renamed newVariables[i].
     */
    public static String replaceIdentifiers(String expr, final String[] functions, final String[] newFunctions,
            final String[] variables, final String[] newVariables) {
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                String[] from = function ? functions : variables;
                for (int i = 0; i < from.length; i++) {
                    if (from[i].equals(identifier)) {
                        return (function ? newFunctions : newVariables)[i];
                    }
                }
                return identifier;
            }
        });
    }

    /** Same as {@link #replaceIdentifiers(String, String[], String[], String[], String[])}. */
    public static String replaceSymbols(String expr, String[] functions, String[] newFunctions,
            String[] variables, String[] newVariables) {
        return replaceIdentifiers(expr, functions, newFunctions, variables, newVariables);
    }

    /** The expression with each identifier that is a key of replacements, else of shared, replaced by its value. */
    public static String replaceNames(String expr, final Map<String, String> shared, final Map<String, String> replacements) {
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                if (replacements.containsKey(identifier)) {
                    return replacements.get(identifier);
                }
                return shared.containsKey(identifier) ? shared.get(identifier) : identifier;
            }
        });
    }

    /** The expression with the scope put before each variable that does not already start with it. */
    public static String prependScope(String expr, final String scope) {
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                return function || identifier.startsWith(scope) ? identifier : scope + identifier;
            }
        });
    }

    /** The integers of the texts (white space around them is ignored). */
    public static int[] toIntArray(String[] texts) {
        int[] ret = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            ret[i] = Integer.parseInt(texts[i].trim());
        }
        return ret;
    }

    /** The scope and its enclosing scopes, innermost first, ending with the empty scope. */
    private static List<String> scopes(String scope) {
        List<String> ret = new ArrayList<String>();
        String s = scope == null ? "" : scope;
        if (s.length() > 0 && !s.endsWith(".")) {
            s += ".";
        }
        while (s.length() > 0) {
            ret.add(s);
            int dot = s.lastIndexOf('.', s.length() - 2);
            s = s.substring(0, dot + 1);
        }
        ret.add("");
        return ret;
    }

    /**
     * The full name a name refers to in the scope: the first of scope+name, enclosing-scope+name,
     * ..., name that is among the known names; the name itself if none is.
     */
    public static String getFullName(String name, String scope, Collection<String> names) {
        for (String s : scopes(scope)) {
            if (names.contains(s + name)) {
                return s + name;
            }
        }
        return name;
    }

    /** Same as {@link #getFullName(String, String, Collection)}. */
    public static String resolveInScope(String name, String scope, Collection<String> names) {
        return getFullName(name, scope, names);
    }

    /**
     * The shortest name that refers to fullName in the scope: fullName without the innermost
     * scope it starts with whose removal still resolves to it; fullName itself otherwise.
     */
    public static String getShortName(String fullName, String scope, Collection<String> names) {
        for (String s : scopes(scope)) {
            if (s.length() > 0 && fullName.startsWith(s) && fullName.length() > s.length()) {
                String rest = fullName.substring(s.length());
                if (getFullName(rest, scope, names).equals(fullName)) {
                    return rest;
                }
            }
        }
        return fullName;
    }

    /**
     * The expression with each variable (one of variables or fields) and each function (a key
     * of functions) that resolves in the scope replaced by its full name.
     */
    public static String replaceWithCompleteNames(String expr, final String scope, Collection<String> variables,
            final Map<String, String> functions, Collection<String> fields) {
        final Set<String> vars = union(variables, fields);
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                return getFullName(identifier, scope, function ? functions.keySet() : vars);
            }
        });
    }

    /**
     * The expression with each full variable name (one of variables or fields) and each full
     * function name (a key of functions) replaced by its short name in the scope.
     */
    public static String replaceWithShortNames(String expr, final String scope, Collection<String> variables,
            final Map<String, String> functions, Collection<String> fields) {
        final Set<String> vars = union(variables, fields);
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                Collection<String> names = function ? functions.keySet() : vars;
                return names.contains(identifier) ? getShortName(identifier, scope, names) : identifier;
            }
        });
    }

    /** The expression with each function that resolves in the scope to a key of functions replaced by its full name. */
    public static String setScopeToFunctions(String expr, final String scope, final Map<String, String> functions) {
        return scan(expr, new IdentifierVisitor() {
            public String visit(String identifier, boolean function) {
                return function ? getFullName(identifier, scope, functions.keySet()) : identifier;
            }
        });
    }

    private static Set<String> union(Collection<String> a, Collection<String> b) {
        Set<String> ret = new HashSet<String>(a);
        ret.addAll(b);
        return ret;
    }
}
