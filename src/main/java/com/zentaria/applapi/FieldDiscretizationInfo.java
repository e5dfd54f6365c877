/*
 * Discretization info bound to one field; it names and describes its setting after that field,
 * except that the dimensionless field keeps the inherited name and description.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.internal.physics.PhysicalQuantityID;

public class FieldDiscretizationInfo extends CommonDiscretizationInfo {
    protected IApplField field;
    public FieldDiscretizationInfo(IApplField field, String defaultLevel, int nSDims) {
        super(defaultLevel, nSDims);
        this.field = field;
    }
    public FieldDiscretizationInfo(IApplField field, String defaultLevel, Levels... values) {
        super(defaultLevel, values);
        this.field = field;
    }
    
    public String getParameterName() {
        if (PhysicalQuantityID.DIMENSIONLESS.fieldName().equals(field.getApplFieldID())) {
            return super.getParameterName();
        }
        // For example, a field whose ID is "T" gives the parameter name order_T.
        return VariableDB.ApiRes.order.name() + "_" + field.getApplFieldID();
    }
    
    public String getDescription() {
        if (PhysicalQuantityID.DIMENSIONLESS.fieldName().equals(field.getApplFieldID())) {
            return super.getDescription();
        }
        // Non-dimensionless fields use the field's own description instead of the inherited one.
        return  field.getFieldDescr();
    }        
}
