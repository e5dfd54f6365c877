// Stand-in for the host program's com.zentaria.util.classes.exprparser.ExprNode (the host is not part of this project).
package com.zentaria.util.classes.exprparser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed expression (see {@link ExprParser} for the node types). Leaves hold
 * their token as text; other nodes hold the source text they were parsed from.
 */
public class ExprNode {

    private final int type;
    private final String text;
    private final boolean grouped;
    private final List<ExprNode> children = new ArrayList<ExprNode>();

    ExprNode(int type, String text, boolean grouped, ExprNode... children) {
        this.type = type;
        this.text = text;
        this.grouped = grouped;
        for (ExprNode child : children) {
            this.children.add(child);
        }
    }

    void addChild(ExprNode child) {
        children.add(child);
    }

    /** The node type, one of the ExprParser constants. */
    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /** Whether the node is an expression in parentheses. */
    public boolean isGrouped() {
        return grouped;
    }

    public ExprNode getChild(int i) {
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }
}
