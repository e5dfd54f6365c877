// Stand-in for the host program's com.zentaria.model.applapi.UnitConverter (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.Unit;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.BaseDimensions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The unit bookkeeping of a model: the units of the variables registered with it ("hashed") and
 * their preferred units.
 */
public class UnitConverter implements IUnitConverter {
    private final Map<String, Unit> hashedUnits = new HashMap<String, Unit>();
    private final Map<String, int[]> hashedSelectionDims = new HashMap<String, int[]>();
    private final Map<String, Unit> preferredUnits = new LinkedHashMap<String, Unit>();

    /** Registers a variable with the dimensions of the selection it is defined on (unit still unknown). */
    public void hashVariable(String scope, String variable, int[] selectionDims) {
        hashedSelectionDims.put(variable, selectionDims);
    }

    /** Registers a variable with its unit. */
    public void hashVariable(String scope, String variable, Unit unit) {
        hashedUnits.put(variable, unit);
    }

    public void removeHashedVariable(String variable) {
        hashedUnits.remove(variable);
        hashedSelectionDims.remove(variable);
    }

    public void addPreferredUnit(Unit unit, String variable) {
        preferredUnits.put(variable, unit);
    }

    public void removePreferredUnit(String variable) {
        preferredUnits.remove(variable);
    }

    /**
     * The unit of an expression: a number with a unit ({@code 1[m/s]}) or a registered variable;
     * null when it is not known.
     */
    public Unit getUnit(String expression, int selectionDim) {
        String text = expression.trim();
        int open = text.indexOf('[');
        if (open >= 0 && text.endsWith("]")) {
            String symbol = text.substring(open + 1, text.length() - 1);
            return new Unit(symbol, BaseDimensions.fromUnits(new String[]{symbol}));
        }
        Unit unit = preferredUnits.get(text);
        return unit != null ? unit : hashedUnits.get(text);
    }

    /** The unit text of the derivative of a variable with respect to a variable of the given unit text, or null. */
    public String getDerivativeUnit(String variable, String withRespectTo) {
        Unit unit = getUnit(variable, 0);
        return unit == null ? null : unit.symbol() + "/" + withRespectTo;
    }

    /** The first named unit of the given dimension (the SI unit). */
    public Unit getFirstDerivedUnit(int[] dimension, String fieldName) {
        return new Unit(toString(dimension, new String[0]), dimension);
    }

    /** A new unit of the given dimension and name. */
    public Unit createUnit(int[] dimension, String name) {
        return new Unit(name, dimension);
    }

    /** The unit text of a dimension (exponents over m, kg, s, A, K, mol, cd), e.g. "kg*m^-1*s^-2". */
    @Override
    public String toString(int[] dimension, String[] options) {
        String[] base = {"m", "kg", "s", "A", "K", "mol", "cd"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < base.length && i < dimension.length; i++) {
            if (dimension[i] != 0) {
                if (text.length() > 0) {
                    text.append('*');
                }
                text.append(base[i]);
                if (dimension[i] != 1) {
                    text.append('^').append(dimension[i]);
                }
            }
        }
        return text.length() == 0 ? "1" : text.toString();
    }
}
