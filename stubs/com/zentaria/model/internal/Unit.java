// Stand-in for the host program's com.zentaria.model.internal.Unit (the host is not part of this project).
package com.zentaria.model.internal;

/** A unit: its symbol and the exponents of the SI base units (m, kg, s, A, K, mol, cd). */
public class Unit {
    private final String symbol;
    private final int[] dimension;

    public Unit(String symbol, int[] dimension) {
        this.symbol = symbol;
        this.dimension = dimension.clone();
    }

    public String symbol() {
        return symbol;
    }

    public int[] dimension() {
        return dimension.clone();
    }
}
