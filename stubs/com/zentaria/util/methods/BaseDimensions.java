// Stand-in for the host program's com.zentaria.util.methods.BaseDimensions (the host is not part of this project).
package com.zentaria.util.methods;

import com.zentaria.util.exceptions.UnitException;

import java.util.HashMap;
import java.util.Map;

/**
 * Physical dimensions as exponent vectors over the SI base units, in the order
 * m, kg, s, A, K, mol, cd.
 */
public class BaseDimensions {

    private static final Map<String, int[]> UNITS = new HashMap<String, int[]>();
    static {
        UNITS.put("1", new int[7]);
        UNITS.put("rad", new int[7]);
        UNITS.put("m", new int[] { 1, 0, 0, 0, 0, 0, 0 });
        UNITS.put("kg", new int[] { 0, 1, 0, 0, 0, 0, 0 });
        UNITS.put("s", new int[] { 0, 0, 1, 0, 0, 0, 0 });
        UNITS.put("A", new int[] { 0, 0, 0, 1, 0, 0, 0 });
        UNITS.put("K", new int[] { 0, 0, 0, 0, 1, 0, 0 });
        UNITS.put("mol", new int[] { 0, 0, 0, 0, 0, 1, 0 });
        UNITS.put("cd", new int[] { 0, 0, 0, 0, 0, 0, 1 });
        UNITS.put("Hz", new int[] { 0, 0, -1, 0, 0, 0, 0 });
        UNITS.put("N", new int[] { 1, 1, -2, 0, 0, 0, 0 });
        UNITS.put("Pa", new int[] { -1, 1, -2, 0, 0, 0, 0 });
        UNITS.put("J", new int[] { 2, 1, -2, 0, 0, 0, 0 });
        UNITS.put("W", new int[] { 2, 1, -3, 0, 0, 0, 0 });
        UNITS.put("C", new int[] { 0, 0, 1, 1, 0, 0, 0 });
        UNITS.put("V", new int[] { 2, 1, -3, -1, 0, 0, 0 });
    }

    /**
     * The dimension of the product of the given units. Each unit is a product/quotient of
     * base or derived SI units with optional integer powers, e.g. "m^-4", "kg*m/s^2".
     */
    public static int[] fromUnits(String[] units) {
        int[] ret = new int[7];
        for (String unit : units) {
            String[] parts = unit.replace(" ", "").split("(?=[*/])");
            for (String part : parts) {
                int sign = 1;
                if (part.startsWith("/")) {
                    sign = -1;
                }
                if (part.startsWith("/") || part.startsWith("*")) {
                    part = part.substring(1);
                }
                String name = part;
                int power = 1;
                int hat = part.indexOf('^');
                if (hat >= 0) {
                    name = part.substring(0, hat);
                    power = Integer.parseInt(part.substring(hat + 1).replace("(", "").replace(")", ""));
                }
                int[] dims = UNITS.get(name);
                if (dims == null) {
                    throw new UnitException("Unknown_unit_X#" + name);
                }
                for (int i = 0; i < ret.length; i++) {
                    ret[i] += sign * power * dims[i];
                }
            }
        }
        return ret;
    }
}
