/*
 * Defines a contributing feature that adds an auxiliary field variable on the domain it is created
 * for. Its shape contributions are an AuxiliaryVariableContribution (constructed with false)
 * followed by an InitialValueSettings, and together they create the variable and write its initial
 * values. It adds no pair constraints, overwrites nothing, is overwritten by nothing and needs no
 * license. Its default settings are a field-variable group with the default name "u" and a
 * discretization group.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

/**
 * Composite feature for contributing an auxiliary field. 
 * 
 */
public class AuxiliaryFieldFeature extends ApplFeatureBase
{
    public AuxiliaryFieldFeature( BaseApplMode container ) throws FlException
    {
        super( ApiRes.AuxiliaryField.name(), ApiRes.AuxiliaryField.descr(),
                ApiRes.AuxiliaryField.shortName(), container );
    }
            

    @Override
    public ModelContributor[] getShapeContributions( PhysicsFeature f, BaseApplMode container )
    {
        // InitialValueSettings reads the fieldVariableName, initialValue and initialTimeDerivative
        // parameters, whose descriptions are supplied to the FieldVariableSettings group in
        // createDefaultFeatures.
        return new ModelContributor[]{new AuxiliaryVariableContribution( false ),
                new InitialValueSettings()};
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
        // The entity dimension passes through unchanged, so an eDimFlag of 2 yields {2}.
        return new int[]{eDimFlag};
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
                new FieldVariableSettings( VariableDB.ApiRes.fieldVariableName.descr(),
                        VariableDB.ApiRes.initialValue.descr(),
                        VariableDB.ApiRes.initialTimeDerivative.descr(), "u",
                        ApiRes.AuxiliaryField, true ),
                new DiscretizationSettings( new GeometryShapeFunctions(), true, true )};
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    /**
     * Only ACTIVE domains are offered, with no PAIR type, unlike PointwiseConstraintFeature.
     */
    @Override
    public DomainType[] computeDomainTypes( int eDim, BaseApplMode container )
    {
        return new DomainType[]{DomainType.ACTIVE};
    }

    @Override
    public boolean acceptsParam( String defaultParamName )
    {
        // Only the shapeFunctionType parameter name is accepted, and every other name returns
        // false. A null name throws NullPointerException because equals is called on the argument.
        if (defaultParamName.equals( VariableDB.ApiRes.shapeFunctionType.name() ))
            return true;
        return false;
    }
}
