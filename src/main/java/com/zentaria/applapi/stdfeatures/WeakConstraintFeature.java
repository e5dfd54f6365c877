/*
 * Implements a contributing custom feature that adds weak constraint equations with a Lagrange
 * multiplier field. The object plays three roles: it is a shape contribution placed after
 * AuxiliaryVariableContribution and InitialValueSettings, its own pair constraint, and a settings
 * listener that adds an automaticQuadrature switch. updateModel chooses an integration order and a
 * quadrature frame and builds the weak term from the constraint expression, the force and the
 * multiplier, scaling it for axisymmetry when needed. applyConstraint creates a reaction-force
 * integration variable for each feature tag.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.applapi.variables.VariableDB.ApiVar;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

/**
 * Composite feature for contributing weak constraints to the equations.
 * 
 */
public class WeakConstraintFeature extends ApplFeatureBase
        implements ModelContributor, ApplModeListener, PairConstraint
{
    public WeakConstraintFeature( BaseApplMode container ) throws FlException
    {
        super( ApiRes.WeakConstraint.name(), ApiRes.WeakConstraint.descr(),
                ApiRes.WeakConstraint.shortName(), container );
    }

    @Override
    public ModelContributor[] getShapeContributions( PhysicsFeature f, BaseApplMode container )
    {
        // The auxiliary variable and its initial values come first, followed by this object, whose
        // updateModel uses the multiplier through the fieldVariableName parameter.
        return new ModelContributor[]{new AuxiliaryVariableContribution( false ),
                new InitialValueSettings(), this};
    }

    @Override
    public PairConstraint[] getVariableContributions( PhysicsFeature physicsFeature,
                                                           BaseApplMode container )
    {
        // Returning itself as the pair constraint is what makes applyConstraint contribute the
        // reaction-force variable.
        return new PairConstraint[]{this};
    }

    @Override
    public int[] computeEDims( BaseApplMode container, int eDimFlag )
    {
        // eDimFlag is ignored, and the dimensions are built by ArrayUtils.range from 0, 1 and the
        // container's maximum spatial dimension, as in PointwiseConstraintFeature.
        return ArrayUtils.range( 0, 1, container.getSDimMax() );
    }

    @Override
    public IApplFeature.Type getType()
    {
        return IApplFeature.Type.CONTRIBUTING;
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
    protected ApplModeListener[] createDefaultFeatures()
    {
        // This object is one of the listeners, so its onStart, onCreate, onStop and onRemove
        // register the automaticQuadrature switch next to the frame and quadrature settings.
        return new ApplModeListener[]{new ConstraintSettings2( VariableDB.ApiRes.WeakConstraint ),
                new FrameSettings( VariableDB.ApiRes.quadratureFrame ),
                new QuadratureSettings(), this,
                new FieldVariableSettings(
                        VariableDB.ApiRes.lagrangeMultiplierVariable.descr(),
                        ApiRes.initialValue.descr(),
                        VariableDB.ApiRes.lagrangeMultiplierVariable.shortName(),
                        ApiRes.LagrangeMultiplier, false ),
                new DiscretizationSettings( new GeometryShapeFunctions(), false, false )};
    }

    public void updateModel( Appl2Model model, BaseApplMode container,
                                  PhysicsFeature feature )
    {
        // These defaults of order 4 and the currently selected frame stay in effect only when the
        // branches below do not replace them.
        int integrationOrder = 4;
        FrameType quadratureFrame = container.getSelectedFrameType();
        boolean axi = container.getSDim( model.getFrameType() ).getType().isAxi();

        // When the integrationOrder parameter is active, the order, the frame and the axisymmetric
        // flag all come from the feature. FrameType.valueOf throws IllegalArgumentException if the
        // stored frame string is not a constant name, and an axisymmetricQuadrature value of 0
        // turns the scaling off.
        if (feature.isActive( ApiRes.integrationOrder.name() )) {
            integrationOrder = feature.getParamValue( ApiRes.integrationOrder.name() ).getInt();
            quadratureFrame = FrameType.valueOf(
                    feature.getParamValue( ApiRes.quadratureFrame.name() ).getString() );
            if (axi) 
                if (feature.getParamValue( ApiRes.axisymmetricQuadrature.name() ).getInt() == 0)
                    axi = false;
        } else {
            // Otherwise, a mode tagged as ShapeProperty takes the model's integration order. A
            // mode tagged FrameSettings takes twice its geometryShapeOrder, so an order of 2 gives
            // 4. Any other mode keeps 4.
            if (StringUtil.contains( container.getModelApplMode().prop().tags(),
                    ApiRes.ShapeProperty.name() ))
                integrationOrder = model.getIntegrationOrder();
            else if (StringUtil.contains( container.getModelApplMode().prop().tags(), "FrameSettings" ))
                integrationOrder = 2 * container.getModelApplMode().prop( "FrameSettings" )
                        .getParamValue( "geometryShapeOrder" ).getInt();

        }

        SymbolicTensor expression = model.
                createParamVariable( ApiRes.constraintExpression.name(), feature ),
                force; 
                
        if (feature.isActive( ApiRes.constraintForce.name() ))
            force = model.createParamVariable( ApiRes.constraintForce.name(), feature );
        else
            force = expression.test();
        
        SymbolicTensor localFieldVariable = model.createParamVariable(
                ApiRes.fieldVariableName.name(), feature );
        // The term is -(expression * test(lambda) + force * lambda), where lambda is the
        // multiplier. With the default force, this becomes -(expression * test(lambda) +
        // test(expression) * lambda).
        SymbolicTensor weightFactor = expression.multiply( localFieldVariable.test() )
                .add( force.multiply(localFieldVariable) ).negate();

        // In the axisymmetric case, the term is scaled by 2*pi times the radial axis of the
        // quadrature frame, which accounts for the revolved volume.
        if (axi)
            weightFactor = weightFactor
                    .scaleBy( "2*pi*" + container.getSDim( quadratureFrame ).getRadialAxis() );

        // The variable info carries the integration order and frame chosen above, so the term is
        // integrated with them over the selection.
        VariableInfo variableInfo = model.getVariableInfo( integrationOrder, quadratureFrame );

        model.applySelection( weightFactor, feature.selection(), variableInfo );
    }

    public void applyModel( Appl2Model model, BaseApplMode container,
                                 PhysicsFeature feature )
    {
    }

    public void applyConstraint( Appl2Model model, BaseApplMode container,
                                      PhysicsFeature feature )
    {
        // Creates the reaction force variable for this feature.
        String tagStr = "_" + feature.tag();

        FrameType quadratureFrame;
        SymbolicTensor localFieldVariable = model.createParamVariable(
                ApiRes.fieldVariableName.name(), feature );

        // Unlike updateModel, this method reads the frame and the integration order
        // unconditionally, even when automatic quadrature is on.
        quadratureFrame = FrameType.valueOf( feature
                .getParamValue( ApiRes.quadratureFrame.name() ).getString() );

        if (container.getSDim( model.getFrameType() ).getType().isAxi()) {
            // The scaling applies when the parameter is greater than 0. This matches updateModel,
            // which disables the scaling only at exactly 0.
            if (feature.getParamValue( ApiRes.axisymmetricQuadrature.name() ).getInt() > 0)
                localFieldVariable = localFieldVariable
                        .scaleBy( "2*pi*"
                                + container.getSDim( quadratureFrame ).getRadialAxis() );
        }

        int integrationOrder =  feature.getParamValue(
                ApiRes.integrationOrder.name() ).getInt();

        // The reaction force is the multiplier, scaled when needed, integrated over the selection
        // in the chosen frame.
        model.createIntegrationVariable(
                    ApiVar.RF, tagStr,
                    localFieldVariable, feature.selection(), integrationOrder,
                    container.getFrame( quadratureFrame ) );
    }

    public void onStart( ParamRegistry features, BaseApplMode container )
    {
        BooleanSpec quadratureSpec = new BooleanSpec( ApiRes.automaticQuadrature.descr() );
        features.addSpec( ApiRes.automaticQuadrature.name(), quadratureSpec );
    }

    public void onUpdate( ParamRegistry features, BaseApplMode container )
    {
    }

    public void onCreate( ParamRegistry features, BaseApplMode container )
    {
        // The default "1" switches automatic quadrature on, so the user settings below are used
        // only after the user clears it.
        features.setDefault2( ApiRes.automaticQuadrature.name(), "1" );
    }

    public void onStop( ParamRegistry features, BaseApplMode container )
    {
        // The switch and the quadrature settings group share one section, which starts collapsed.
        features.addGroup2( ApiRes.QuadratureSettings.descr(),
                new String[]{ApiRes.automaticQuadrature.name(), ApiRes.quadratureSettingsGroup.name()} )
                .asSection().annotate().groupInfo().setExpanded( false );
    }

    public void onRemove( ParamRegistry features, BaseApplMode container )
    {
        // The quadrature settings group is activated only when automaticQuadrature has the value
        // "0".
        features.addActivator( ApiRes.quadratureSettingsGroup.name(),
                ApiRes.automaticQuadrature.name(), new String[]{"0"}, false );
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    @Override
    public DomainType[] computeDomainTypes( int eDim, BaseApplMode container )
    {
        return new DomainType[]{DomainType.ACTIVE};
    }

    @Override
    public boolean isCustomFeature()
    {
        return true;
    }

    /**
     * Every parameter name is accepted, as in PointwiseConstraintFeature.
     */
    @Override
    public boolean acceptsParam( String parameterName )
    {
        return true;
    }
}
