/*
 * Configures a material-backed physical quantity input through the parameter registry lifecycle.
 * The public constructors all funnel into the protected one with either the database or the
 * quantity set to null. On creation the source selector defaults to from_mat, and on each update
 * from_mat is added as a valid value before the base update runs. On removal an activator is
 * registered on the variable tied to the userdef choice of the selector, and the base onRemove is
 * not called.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.util.exceptions.FlException;

/**
 * Physical quantity input whose value can be taken from a material. Adds a "from material" option
 * to the valid values of the variable and requires the quantity to be a material property.
 */

public class MaterialResourceVariable extends PhysicalQuantityInput {
    
    /**
     * Defaults to the materialList resource name; both setters can replace it, including with
     * null.
     */
    private String materialListName = ApiRes.materialList.name();
    
    public MaterialResourceVariable(VariableDataBase db, ResourceDataBase... resources) {
        this(db, new String[][]{}, resources);
    }
    
    public MaterialResourceVariable(VariableDataBase db, String[][] customResources, ResourceDataBase... resources) {
        this(db, null, customResources, resources);
    }    
        
    public MaterialResourceVariable(IPhysicalQuantity quantity, ResourceDataBase... resources) {
        this(quantity, new String[][]{}, resources);
    }
    
    public MaterialResourceVariable(IPhysicalQuantity quantity, String[][] customResources, ResourceDataBase... resources) {
        this(null, quantity, customResources, resources);
    }
    
    /**
     * The resources are set only after the base constructor returns, so the base construction runs
     * before they are assigned.
     */
    protected MaterialResourceVariable(VariableDataBase db, IPhysicalQuantity quantity, String[][]customResources, ResourceDataBase... resources) {
        super(db, quantity, customResources);
        setResources(resources);
    }
    
    @Override
    protected void checkQuantity() {
        // Match mode is forced to Disable after the base check. A quantity that is not a material
        // property is rejected with a RuntimeException.
        super.checkQuantity();
        setMatchMode(FeatureInputEvent.Match.Disable);
        if (!getQuantity().isMaterialProp()) {
            throw new RuntimeException("The physical quantity '" + getQuantity().toString() + "' is not a valid material parameter.");
        }
    }
    
    @Override
    public void onCreate(ParamRegistry local, BaseApplMode solution) throws FlException {
        super.onCreate(local, solution);
        local.setDefault2(sourceVarName(), ApiRes.from_mat.name());
    }
    
    @Override
    public void onUpdate(ParamRegistry reg, BaseApplMode solution) {
        // The first row holds the value name and the second row its description.
        reg.addValidValues2(sourceVarName(), new String[][] {
                { ApiRes.from_mat.name() }, { ApiRes.from_mat.descr() } });
        super.onUpdate(reg, solution);
    }
    
    @Override
    public String sourceVarName() {
        // The selector name is the variable name followed by the _mat suffix name, so a variable
        // "k" gets a selector "k" plus that suffix.
        return varName() + ApiRes._mat.name();
    }
    
    public String getMaterialListName() {
        return materialListName;
    }
    
    public void setMaterialListName(ResourceDataBase input) {
        // A null resource clears the list name through the String overload.
        if (input == null) {
            setMaterialListName((String) null);
        } else {
            setMaterialListName(input.name());
        }
    }
    
    public void setMaterialListName(String input) {
        this.materialListName = input;
    }
    
    public String getFieldName() {
        return getQuantity().fieldName();
    }

    @Override
    public boolean isCustomValue(String value) {
        // from_mat is a built-in choice and is never reported as custom. value must be non-null
        // because equals is called on it.
        if (value.equals(ApiRes.from_mat.name())) {
            return false;
        }
        return super.isCustomValue(value);
    }

    @Override
    public void onRemove(ParamRegistry local,BaseApplMode solution) {
        // Only this activator is registered here; the selector is tied to the userdef value.
        local.addActivator(varName(), sourceVarName(), new String[] { ApiRes.userdef.name() }, false);
    }

}
