/*
 * Implements a contributing custom feature that adds a pointwise constraint. Its shape
 * contributions are a ConstraintVariables followed by the feature itself. Its updateModel builds
 * an expression and a force term, derives constraint variable info from the same multiplier name
 * that ConstraintVariables produces, and links them over the feature's selection. It offers both
 * ACTIVE and PAIR domain types and accepts every parameter name, while applyModel and
 * applyConstraint add nothing and it returns no pair constraints.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

/**
 * Composite feature for contributing a pointwise constraint. 
 * 
 */
public class PointwiseConstraintFeature extends ApplFeatureBase
        implements ModelContributor, PairConstraint
{
    public PointwiseConstraintFeature( BaseApplMode container ) throws FlException
    {
        super( ApiRes.PointwiseConstraint.name(), ApiRes.PointwiseConstraint.descr(),
                ApiRes.PointwiseConstraint.shortName(), container );
    }

    @Override
    public ModelContributor[] getShapeContributions( PhysicsFeature f, BaseApplMode container )
    {
        // ConstraintVariables creates the multiplier variable whose name updateModel later
        // rebuilds with ConstraintVariables.variableName, so both contributions refer to the same
        // variable.
        return new ModelContributor[]{ new ConstraintVariables(), this};
    }

    @Override
    public PairConstraint[] getVariableContributions( PhysicsFeature physicsFeature,
                                                           BaseApplMode container )
    {
        return new PairConstraint[]{};
    }

    @Override
    public int[] computeEDims( BaseApplMode container, int eDimFlag )
    {
        // eDimFlag is ignored. The dimensions come from ArrayUtils.range over 0, 1 and the
        // container's maximum spatial dimension, so they follow the geometry rather than the place
        // the feature was added.
        return ArrayUtils.range( 0, 1, container.getSDimMax() );
    }

    @Override
    public String[] getOverwrites( IApplMode parent, int eDim )
    {
        return new String[0];
    }


    @Override
    public String[] getOverwrittenBy( IApplMode parent, int eDim )
    {
        return new String[0];
    }

    @Override
    public IApplFeature.Type getType()
    {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures()
    {
        return new ApplModeListener[]{
                new ConstraintSettings2( ApiRes.PointwiseConstraint ),
                new DiscretizationSettings( new GeometryShapeFunctions(), true, false )};
    }

    public void updateModel( Appl2Model model, BaseApplMode container,
                                  PhysicsFeature feature )
    {
        // The force defaults to the test function of the expression unless the constraintForce
        // parameter is active, as in GlobalConstraintFeature.
        SymbolicTensor expression = model.
                createParamVariable( ApiRes.constraintExpression.name(), feature );
        SymbolicTensor force;
        
        if (feature.isActive( ApiRes.constraintForce.name() ))
            force = model.createParamVariable( ApiRes.constraintForce.name(), feature );
        else
            force = expression.test();

        // The constraint info is named through ConstraintVariables.variableName with the same
        // model and feature, so any change to that naming affects both places.
        VariableInfo info = VariableInfo.constraint( ConstraintVariables.variableName( model, feature ), feature);

        // Unlike the global constraint, the link is restricted to the feature's selection.
        model.linkVariables( expression, force, feature.selection(), info );
    }

    public void applyModel( Appl2Model model, BaseApplMode container, PhysicsFeature feature )
    {
    }

    public void applyConstraint( Appl2Model model, BaseApplMode applMode, PhysicsFeature  feature )
    {
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    @Override
    public DomainType[] computeDomainTypes( int eDim, BaseApplMode container )
    {
        // PAIR is offered in addition to ACTIVE, whereas AuxiliaryFieldFeature and
        // WeakConstraintFeature return only ACTIVE.
        return new DomainType[]{DomainType.ACTIVE, DomainType.PAIR};
    }

    @Override
    public boolean isCustomFeature()
    {
        return true;
    }

    @Override
    public boolean acceptsParam( String parameterName )
    {
        // Every parameter name is accepted, in contrast to AuxiliaryFieldFeature, which accepts
        // only shapeFunctionType.
        return true;
    }

}
