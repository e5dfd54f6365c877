/*
 * Sets up a physical quantity input with no quantity object, whose source selector defaults to
 * userdef and whose value defaults to 298.15 with unit K. onCreate sets only these two defaults
 * and does not call the base onCreate.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.util.exceptions.FlException;

public class UserDefinedMaterialVariable extends PhysicalQuantityInput {

    /**
     * Holds the userdef name; onCreate uses the resource constant directly rather than reading
     * this field.
     */
    protected String resourceName = ApiRes.userdef.name();

    public UserDefinedMaterialVariable(VariableDataBase db, String[][] customResources) {
        super(db, null, customResources);
    }

    @Override
    public void onCreate(ParamRegistry local, BaseApplMode provider) throws FlException {
        local.setDefault2(sourceVarName(), ApiRes.userdef.name());
        local.setDefault2(varName(), "298.15[K]");   
    }

}
