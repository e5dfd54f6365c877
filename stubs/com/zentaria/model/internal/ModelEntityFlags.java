// Stand-in for the host program's com.zentaria.model.internal.ModelEntityFlags (the host is not part of this project).
package com.zentaria.model.internal;

/** Flags an entity may carry. */
public enum ModelEntityFlags {
    NOREMOVE("noremove"),
    NODEACTIVATE("nodeactivate");

    private final String literal;

    ModelEntityFlags(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
