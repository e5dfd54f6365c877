/*
 * Declares the geometry and mesh variables as GMVar constants. Each constant registers its
 * descriptors with the shared database when the enum is initialized, and every accessor reads that
 * registration back through a static lookup keyed by the constant. The two init hooks are left
 * empty.
 */
package com.zentaria.applapi.variables;

import com.zentaria.model.applapi.DataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.methods.BaseDimensions;

public class GeomMeshVariables extends DataBase {

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initDefaults() {
    }
    
    public enum GMVar implements VariableDataBase {
        h("Mesh_element_size", PhysicalQuantityID.LENGTH),
        r("Coordinate", PhysicalQuantityID.LENGTH, VariableDataBase.VECTOR),
        qual("Mesh_quality"),
        dvol("Volume_scale_factor"),
        dom("Domain_index"),
        /**
         * Gives its dimension as a unit expression instead of a physical quantity ID.
         */
        emetric2("Inner_product_of_covariant_emetric_tensor", BaseDimensions.fromUnits(new String[]{"m^-4"}));

        /**
         * Runs once per constant during enum initialization and passes the untyped descriptor
         * array to the database entry that the accessors below query.
         */
        GMVar(Object... os) {
            DataBase.getDataBase(this).add(this, os);
        }

        @Override public String descr() { return DataBase.getDescr(this); }
        @Override public String symbol() { return DataBase.getSymbol(this); }
        @Override public int[] size() { return DataBase.getSize(this); }
        @Override public IPhysicalQuantity id() { return DataBase.getID(this); }
        @Override public ParamSpec spec() { return DataBase.getSpec(this); }
        @Override public String matName() { return DataBase.getMatName(this); }
        @Override public int[] dimension() { return DataBase.getDimension(this); }
        @Override public String unit() { return GeomMeshVariables.getUnit(this); }
    }
}
