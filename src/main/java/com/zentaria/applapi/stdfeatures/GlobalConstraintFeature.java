/*
 * Implements a contributing custom feature that adds one global constraint to the model. The
 * feature is its own shape contribution, so the framework calls its updateModel. That method
 * builds the constraint expression and a force term from the feature's parameters and passes both
 * to addGlobalConstraint. It has no pair constraints, a single ConstraintSettings2 group and no
 * license requirements, and applyModel contributes nothing.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

/**
 * Composite feature for contributing a global constraint. 
 * 
 */
public class GlobalConstraintFeature extends ApplFeatureBase implements ModelContributor
{
    public GlobalConstraintFeature( IApplMode parent )
    {
        super( VariableDB.ApiRes.GlobalConstraint, parent );
    }

    @Override
    public ModelContributor[] getShapeContributions( PhysicsFeature f, BaseApplMode container )
    {
        // Returning itself makes updateModel and applyModel of this object the only shape
        // contributions.
        return new ModelContributor[]{this};
    }

    @Override
    public PairConstraint[] getVariableContributions( PhysicsFeature physicsFeature,
                                                           BaseApplMode container )
    {
        return new PairConstraint[]{};
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures()
    {
        return new ApplModeListener[]{
                new ConstraintSettings2( VariableDB.ApiRes.GlobalConstraint )};
    }

    /**
     * The eDimFlag argument is ignored, and every instance reports the single dimension -1.
     */
    @Override
    protected int[] computeEDims( BaseApplMode container, int eDimFlag )
    {
        // Global features have no geometric entity dimension.
        return new int[]{-1};
    }

    @Override
    public IApplFeature.Type getType()
    {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    @Override
    public boolean isCustomFeature()
    {
        return true;
    }

    public void updateModel( Appl2Model model, BaseApplMode container,
                             PhysicsFeature feature )
    {
        // The expression comes from the constraintExpression parameter of this feature instance.
        SymbolicTensor expression = model.
                createParamVariable( ApiRes.constraintExpression.name(), feature );
        SymbolicTensor force;

        // When constraintForce is inactive, the force defaults to the test function of the
        // expression, which gives the symmetric form.
        if (feature.isActive( ApiRes.constraintForce.name() ))
            force = model.createParamVariable( ApiRes.constraintForce.name(), feature );
        else
            force = expression.test();

        // The expression and force are registered as one global constraint, with no selection
        // involved.
        model.addGlobalConstraint( expression, force );
    }

    public void applyModel( Appl2Model model, BaseApplMode container,
                                 PhysicsFeature feature )
    {

    }
}
