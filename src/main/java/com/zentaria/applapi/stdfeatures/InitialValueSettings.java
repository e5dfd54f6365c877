/*
 * Sets initial values for a weak-constraint or auxiliary field variable. All of the work happens
 * in applyModel: it writes the variable's initial value into the model's Init, writes the
 * time-derivative initial value when that parameter exists, and then lets PhysicsApiUtil apply the
 * feature's further initial values. updateModel contributes nothing.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.physics.PhysicsFeature;

/**
 * Initial value creation for weak constraint/auxilary variable feature.
 * 
 */
public class InitialValueSettings implements ModelContributor
{
    public void updateModel( Appl2Model model, BaseApplMode container,
                                  PhysicsFeature feature )
    {
    }

    public void applyModel( Appl2Model model, BaseApplMode container, PhysicsFeature feature )
    {
        // The Init key is the current value of the fieldVariableName parameter, so renaming the
        // variable in the settings renames the key.
        String fieldVariableName = feature.getParamValue( ApiRes.fieldVariableName.name() )
                .getString();
        Init init = model.getInit();
        init.set( fieldVariableName, feature.getString( ApiRes.initialValue.name() ) );

        // WeakConstraintFeature supplies no time-derivative description, so this step runs only
        // for features that define initialTimeDerivative. The key is the variable name followed by
        // the mesh time name of the selected frame; "u" with a mesh time of "t" gives "ut".
        if (feature.hasParam( ApiRes.initialTimeDerivative.name() ))
            init.set( fieldVariableName + container.getSDim( container.getSelectedFrameType() )
                    .getMeshTime(), feature.getString( ApiRes.initialTimeDerivative.name() ) );

        PhysicsApiUtil.applyInitialValues( feature, init );
    }
}
