/*
 * Supplies the valid values of a shape-function parameter from the shape functions that
 * StdShapeFunctions returns for the owning physics mode. Each source's name becomes a value, and
 * its unit string becomes the matching description. Both lists come from the same lookup, so their
 * entries line up by index.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableSource;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.PhysicsProp;

public class ShapeFunctionValidValues implements IValidValueProvider 
{
    public String[] getValidValues(ParameterContainer param) 
    {
        // The container is cast to PhysicsProp, so this provider works only with physics property
        // containers.
        VariableSource[] allShapes =
            this.getShapeFunctions((PhysicsProp)param);
        String [] valueNames = new String[allShapes.length];

        for(int i = 0; i < allShapes.length; ++i)
            valueNames[i] = allShapes[i].getName();

        return valueNames;
    } 

    public String[] getValidValueDescrs(ParameterContainer param) 
    {
        VariableSource[] allShapes =
            this.getShapeFunctions((PhysicsProp)param);
        String [] valueDescrs = new String[allShapes.length];

        for(int i = 0; i < allShapes.length; ++i)
            valueDescrs[i] = allShapes[i].getUnit();

        return valueDescrs;
     } 

    @Override
    public IValidValueProvider clone() 
    {
        try
        {
            // If Object.clone throws CloneNotSupportedException, the exception is ignored and null
            // is returned.
            return (IValidValueProvider)super.clone();
        }
        catch(java.lang.CloneNotSupportedException e) {};
        return null;
    }

    private VariableSource[] getShapeFunctions(PhysicsProp physProp)
    {
        // the number of dimensionless field components is passed on
        return StdShapeFunctions.getShapeFunctions(physProp.getApplmode().getGeom().getSdim(),
            physProp.getApplmode().getApp().getSDimMax(),
            physProp.getApplmode().field(PhysicalQuantityID.DIMENSIONLESS.fieldName()).component().length);
    }
}
