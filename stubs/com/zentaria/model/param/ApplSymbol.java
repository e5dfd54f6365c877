// Stand-in for the host program's com.zentaria.model.param.ApplSymbol (the host is not part of this project).
package com.zentaria.model.param;

/** A symbol shown beside a parameter value. */
public class ApplSymbol {
    private final String name;

    public ApplSymbol(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
