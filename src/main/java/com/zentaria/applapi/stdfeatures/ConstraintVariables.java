/*
 * Specializes AuxiliaryVariableContribution for constraint multipliers by fixing their name, label
 * and variable info: the variable is flagged as a constraint variable, hidden and excluded from
 * plots.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.physics.PhysicsFeature;

/**
 * Auxilary variable contribution for constraint features
 * 
 */
public class ConstraintVariables extends AuxiliaryVariableContribution
{
    public ConstraintVariables()
    {
        super( false );
    }

    @Override
    protected String getFieldVariableName( Appl2Model model, PhysicsFeature feature )
    {
        return variableName( model, feature );
    }

    /**
     * This is static so that PointwiseConstraintFeature can compute the same name when it links
     * variables. The name is the component scope, then the feature tag, then the _lm resource
     * name, joined with no separator.
     */
    public static String variableName( Appl2Model model, PhysicsFeature feature )
    {
        return model.getComponentScope() + feature.tag() + VariableDB.ApiRes._lm.name();
    }

    @Override
    protected String variableLabel( String fieldVariableName )
    {
        // The label is the constraintVariableX description, then "#", then the variable name.
        return VariableDB.ApiRes.constraintVariableX.descr() + "#" + fieldVariableName;
    }

    @Override
    protected VariableInfo createVariableInfo( Appl2Model model, int dim )
    {
        return model.getVariableInfo( dim ).isConstrVar( true ).setHide( true ).doPlot( false );
    }
}
