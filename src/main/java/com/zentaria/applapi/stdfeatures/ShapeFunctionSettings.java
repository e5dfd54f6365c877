/*
 * Manages the shapeFunctionType parameter through the ApplModeListener callbacks. onStart
 * registers it as a scalar bound to the dimensionless field. onUpdate supplies its valid values,
 * and onCreate picks a default from the application mode ID. onStop places it in the
 * Discretization group, and onRemove binds the discretization-info parameter of the dimensionless
 * field back to shapeFunctionType.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.nativeutil.properties.PropAnnotationInfo.EditFieldInfo.ExtraBindingType;

/**
 * Generic settings for shape functions.
 * 
 */
public class ShapeFunctionSettings implements ApplModeListener
{
    public void onStart( ParamRegistry features, BaseApplMode container )
    {
        features.addScalar( ApiRes.shapeFunctionType.name(), ApiRes.shapeFunctionType.descr() ).annotate().editField().
        addExtraBinding( ExtraBindingType.FIELD, PhysicalQuantityID.DIMENSIONLESS.fieldName() );
    }

    public void onUpdate( ParamRegistry features, BaseApplMode container )
    {
        int nDep = container.getPhysicsField( PhysicalQuantityID.DIMENSIONLESS.fieldName() )
                .component().length;
        // The WaveFormPDE mode gets one fixed choice: the shhwdisc shape function for the
        // container's number of spatial dimensions. Its name fills the value row and its unit
        // fills the description row. Every other mode takes its choices from a
        // ShapeFunctionValidValues provider.
        if ("WaveFormPDE".equals( container.getApplModeID().getID() )) {
            VariableSource shapes = StdShapeFunctions.getShapeFunction( "shhwdisc", container.getNSDims() );
            features.addValidValues2( ApiRes.shapeFunctionType.name(),
            		new String[][]{new String[]{shapes.getName()}, new String[]{shapes.getUnit()}} );
        } else
            features.addValidValueProviders2( ApiRes.shapeFunctionType.name(),
                    new ShapeFunctionValidValues() );
    }

    public void onCreate( ParamRegistry features, BaseApplMode container )
    {
        // The WaveFormPDE check runs first. After it, any mode ID ending in "ODE" defaults to
        // shdisc, and all remaining modes default to shlag.
        if ("WaveFormPDE".equals( container.getApplModeID().getID() ))
            features.setDefault2( ApiRes.shapeFunctionType.name(),
                    ApiRes.shhwdisc.name() );
        else if (container.getApplModeID().getID().endsWith( "ODE" ))
            features.setDefault2( ApiRes.shapeFunctionType.name(), ApiRes.shdisc.name() );
        else
            features.setDefault2( ApiRes.shapeFunctionType.name(), ApiRes.shlag.name() );
    }

    public void onStop( ParamRegistry features, BaseApplMode container )
    {
        features.addToGroup( ApiRes.Discretization.descr(), ApiRes.shapeFunctionType.name() );
    }

    public void onRemove( ParamRegistry features, BaseApplMode container )
    {
        // The discretization info is looked up for the dimensionless field. Its parameter name
        // (for an OrderDiscretizationInfo, the order parameter) is then given an extra binding to
        // shapeFunctionType.
        IDiscretizationInfo discInfo = container.getDiscretizationInfo( container
                .getApplField( PhysicalQuantityID.DIMENSIONLESS.fieldName() ) );
        features.getSpec( discInfo.getParameterName() ).annotate().editField().addExtraBinding( ExtraBindingType.PARAMETER,
                ApiRes.shapeFunctionType.name() );
    }
}
