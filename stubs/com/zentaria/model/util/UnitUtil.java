// Stand-in for the host program's com.zentaria.model.util.UnitUtil (the host is not part of this project).
package com.zentaria.model.util;

public class UnitUtil {

    /** The base units of a unit system, in the order of the dimension exponents (m, kg, s, A, K, mol, cd). */
    public static String[] unitSystem(String name) {
        if (!"SI".equals(name))
            throw new IllegalArgumentException("Unknown unit system: " + name);
        return new String[] { "m", "kg", "s", "A", "K", "mol", "cd" };
    }

    /** The unit of a dimension written as a product of powers of the base units, e.g. "m^-4" or "m*kg*s^-2"; "1" if dimensionless. */
    public static String getBaseUnitPowers(String[] baseUnits, int[] dimension) {
        StringBuilder unit = new StringBuilder();
        for (int i = 0; i < dimension.length && i < baseUnits.length; i++) {
            if (dimension[i] == 0)
                continue;
            if (unit.length() > 0)
                unit.append('*');
            unit.append(baseUnits[i]);
            if (dimension[i] != 1)
                unit.append('^').append(dimension[i]);
        }
        return unit.length() > 0 ? unit.toString() : "1";
    }
}
