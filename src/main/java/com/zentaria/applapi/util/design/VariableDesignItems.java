/*
 * Turns variable data, physical quantities and properties into design items and files them into
 * the inherited lists. Variables and derived variables each go into two lists, a clone in one and
 * the original in the other, and shapes become size labels through sizeDescription.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.util.UnitUtil;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;

import java.util.Arrays;

public class VariableDesignItems extends DesignItemList {

    // local utilities

    private static DesignItem toItem(VariableDataBase varBase) {
        String name = varBase.name();
        String descr = varBase.descr();
        String shapeDescr = sizeDescription(varBase.size());
        String unit = "";
        String pqDescr = "";
        // Only one of pqDescr and unit is ever set, which satisfies VariableItem's exclusivity
        // check. Without a physical quantity, the unit comes from the data, then falls back to the
        // SI base-unit powers of the dimension, and then to empty.
        IPhysicalQuantity pq = varBase.id();
        if (pq == null) {
            unit = varBase.unit();
            if (unit == null) {
                if (varBase.dimension() != null) {
                    unit = UnitUtil.getBaseUnitPowers(UnitUtil.unitSystem("SI"), varBase.dimension());
                } else {
                    unit = "";
                }
            }
        } else {
            pqDescr = pq.descr();
        }
        return new VariableDataItem(name, descr, shapeDescr, unit, pqDescr);
    }

    public void addVariables(VariableDataBase... variables) {
        for (VariableDataBase vi: variables) {
            DesignItem item = toItem(vi);
            // A clone goes into items so that the two lists hold separate objects.
            items.add(item.clone());
            bItems.add(item);
        }
    }

    public void addDerivedVariables(VariableDataBase... variables) {
        for (VariableDataBase vi: variables) {
            DesignItem item = toItem(vi);
            dItems.add(item.clone());
            eItems.add(item);
        }
    }

    public void addQuantity(IPhysicalQuantity pq, int[] shape) {
        String fieldname = pq.fieldName();
        String descr = pq.descr();
        DependentVariableItem item = new DependentVariableItem(fieldname, descr, sizeDescription(shape));
        cItems.add(item);
    }

    public void addProperty(String property, String descr, String descr2, int[] shape) {
        // descr2 is localized now because PropertyItem does not flag Description as translatable.
        PropertyItem item = new PropertyItem(property, descr, FlLocale.getString(descr2), sizeDescription(shape));
        fItems.add(item);
    }

    private static String sizeDescription(int[] shape) {
        // A product of 1 covers any all-ones shape. Any other shape that matches neither the
        // vector nor the matrix dims gets a custom label; for example, [2, 4] gives
        // "Custom_X#(2x4)".
        if (ArrayUtils.product(shape) == 1) {
            return "Scalar";
        }
        if (Arrays.equals(SymbolicTensor.VECTOR_DIMS, shape)) {
            return "Vector_(3x1)";
        }
        if (Arrays.equals(SymbolicTensor.MATRIX_DIMS, shape)) {
            return "Matrix_(3x3)";
        }
        String d = "Custom_X#(" + String.valueOf(shape[0]);
        for (int i = 1; i < shape.length; i++) {
            d += "x" + shape[i];
        }
        d += ")";
        return d;
    }

    protected static class VariableDataItem extends VariableItem {
        public VariableDataItem(String name, String notLocalizedDescr, String size, String unit, String pqDescr) {
            // The description is localized here, and VariableItem does not flag it as
            // translatable, so buildTable shows it without localizing it again. Type, definition
            // and frame are left empty.
            super(name, FlLocale.getString(notLocalizedDescr), "", "", size, unit, pqDescr, "");
        }
    }
}
