/*
 * Implements a harmonic perturbation feature that forwards most of its behavior to a provider,
 * which is both an ApplFeatureBase and a ContributionProvider. The provider supplies the pair
 * constraints, the value specifications and the default settings groups, so the wrapper adds only
 * the perturbation-specific traits. Those traits are a singleton feature, no shape contributions,
 * the entity dimension kept as given, validity only for the linearized frequency analysis, and a
 * true answer to isHarmonicPerturbation for any feature.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.SpecialAnalysisID;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

/**
 * Harmonic perturbation feature that delegates its contributions to a provider.
 * 
 */
public class HarmonicPerturbationFeature <T extends ApplFeatureBase & ContributionProvider>
        extends ApplFeatureBase
{
    /**
     * This field is set once in the constructor and read by every delegating method. It is not
     * null-checked, so a null provider fails on the first delegated call.
     */
    private final T provider;

    public HarmonicPerturbationFeature( IApplMode parent, T provider )
    {
        super( VariableDB.ApiRes.HarmonicPerturbation, parent );
        this.provider = provider;
    }

    @Override
    protected int[] computeEDims( BaseApplMode container, int eDimFlag )
    {
        return new int[]{eDimFlag};
    }

    @Override
    public ModelContributor[] getShapeContributions( PhysicsFeature f, BaseApplMode container )
    {
        // Shape contributions are always empty, so all model changes come through the provider's
        // pair constraints.
        return new ModelContributor[0];
    }

    @Override
    public IApplFeature.Type getType()
    {
        return IApplFeature.Type.CONTRIBUTING;
    }


    @Override
    public boolean isSingletonFeature()
    {
        return true;
    }

    @Override
    public PairConstraint[] getVariableContributions(
            PhysicsFeature physicsFeature, BaseApplMode container )
    {
        // The physics feature and container are forwarded unchanged, and the provider's array is
        // returned as is.
        return ((ContributionProvider)provider).createContributions( physicsFeature, container );
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    @Override
    public AbstractDim[] getValueSpecs( PhysicsFeature feature )
    {
        return provider.getValueSpecs( feature );
    }

    @Override
    public AbstractDim applyValueSpec( PhysicsFeature feature, AbstractDim dim )
    {
        return provider.applyValueSpec( feature, dim );
    }

    @Override
    public AnalysisID[] getValidAnalysisTypes(IApplMode tree) {
        // Only the linearized frequency analysis type is listed, whatever tree is passed in.
        return new AnalysisID[] {SpecialAnalysisID.Frequencylinearized};
    }


    @Override
    protected ApplModeListener[] createDefaultFeatures()
    {
        // The settings groups come entirely from the provider, so the parameters of this feature
        // are exactly those the provider defines.
        return ((ContributionProvider)provider).getSettingsGroups();
    }
    
    @Override
    public boolean isHarmonicPerturbation( PhysicsFeature feature )
    {
        return true;
    }
}
