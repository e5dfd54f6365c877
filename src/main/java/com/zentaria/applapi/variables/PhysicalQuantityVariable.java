/*
 * Adapts a physical quantity to the variable interface. Most queries are forwarded to the wrapped
 * quantity and its spec, and the name is derived from the model-input resource; when the quantity
 * is pressure, an absolute-pressure description is used instead.
 */
package com.zentaria.applapi.variables;

import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.param.ParamSpec;

public class PhysicalQuantityVariable implements VariableDataBase {
    
    private IPhysicalQuantity quantity;
    
    public PhysicalQuantityVariable(IPhysicalQuantity quantity) {
        this.quantity = quantity;
    }

    public String descr() {
        if (PhysicalQuantityID.PRESSURE.hasSameID(quantity)) {
            return "Absolute_pressure";
        }
        return quantity.descr();
    }

    public int[] dimension() {
        return quantity.dimension();
    }

    public String unit() {
        return null;
    }

    public IPhysicalQuantity id() {
        return quantity;
    }

    public String matName() {
        return name() + VariableDB.ApiRes._src.name();
    }
    /**
     * Uses enum identifiers, not descriptions: a quantity whose field name is T gives minput_T
     * here, and matName then gives minput_T_src.
     */
    public String name() {
        return VariableDB.ApiRes.minput.name() + "_" + quantity.fieldName();
    }

    public int[] size() {
        return quantity.spec().getDims(1);
    }

    public ParamSpec spec() {
        ParamSpec spec = quantity.spec();
        // Writes the pressure description into the spec object returned by the quantity before
        // handing it out.
        if (PhysicalQuantityID.PRESSURE.hasSameID(quantity)) {
            spec.setDescr(descr());
        }
        return spec;
    }

    public String symbol() {
        return quantity.spec().getSymbol();
    }

    @Override
    public String toString() {
        return name();
    }
    
}
