// Stand-in for the host program's com.zentaria.util.interfaces.TreeNode (the host is not part of this project).
package com.zentaria.util.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A node of a tree of tagged nodes with string attributes. */
public class TreeNode {

    private final String tag;
    private final TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private final Map<String, String> attributes = new HashMap<String, String>();

    public TreeNode(String tag, TreeNode parent) {
        this.tag = tag;
        this.parent = parent;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** The children with the given tag. */
    public TreeNode[] getChildren(String tag) {
        List<TreeNode> ret = new ArrayList<TreeNode>();
        for (TreeNode child : children) {
            if (child.tag.equals(tag)) {
                ret.add(child);
            }
        }
        return ret.toArray(new TreeNode[ret.size()]);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The attribute's value, or null if it is not set. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
