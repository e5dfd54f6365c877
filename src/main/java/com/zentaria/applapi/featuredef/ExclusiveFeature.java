/*
 * A feature that puts nothing into the model: it has no shape contributions, pair constraints,
 * default listeners or license requirements, and it reports the EXCLUSIVE type. Its only outputs
 * are its domain types, entity dimensions and a study summary. Which constructor is used decides
 * what those return: the first sets the domain types, the third sets the names listed in the
 * summary.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.FeatureItem;
import com.zentaria.applapi.FeatureList;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

import java.util.List;
import java.util.Vector;

public class ExclusiveFeature
extends ApplFeatureBase {
    /**
     * When null, computeDomainTypes falls back to the base class; only the five-argument
     * constructor sets it.
     */
    DomainType[] domainTypes = null;
    /**
     * Starts as an empty array, so getStudyFeatureList yields an empty list unless the resource
     * constructor supplied names.
     */
    private String[] names = new String[0];

    public ExclusiveFeature(String lFeatureID, String lString, String internalFeatureId, BaseApplMode bm, DomainType[] domainTypes) throws FlException {
        super(lFeatureID, lString, internalFeatureId, bm);
        this.domainTypes = domainTypes;
    }

    public ExclusiveFeature(String lFeatureID, String lString, String internalFeatureId, BaseApplMode bm) throws FlException {
        super(lFeatureID, lString, internalFeatureId, bm);
    }

    public ExclusiveFeature(ResourceDataBase resource, BaseApplMode bm, String[] names) throws FlException {
        // The resource's name, description and short name fill the feature ID, label string and
        // internal ID, in the same order as the other constructors take them.
        super(resource.name(), resource.descr(), resource.shortName(), bm);
        this.names = names;
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature pf, BaseApplMode cp) throws FlException {
        return new ModelContributor[0];
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature pf, BaseApplMode cp) throws FlException {
        return new PairConstraint[0];
    }

    @Override
    public int[] computeEDims(BaseApplMode cp, int indepSDim) {
        // Works on entities one dimension below the highest space dimension; for example a maximum
        // of 3 gives {2}.
        return new int[]{cp.getSDimMax() - 1};
    }

    @Override
    public IApplFeature.Type getType() {
        return IApplFeature.Type.EXCLUSIVE;
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        return new ApplModeListener[0];
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }

    @Override
    public DomainType[] computeDomainTypes(int indepSDim, BaseApplMode cp) {
        if (this.domainTypes != null) {
            return this.domainTypes;
        }
        return super.computeDomainTypes(indepSDim, cp);
    }

    @Override
    public FeatureList getStudyFeatureList(StudyFeature sf, PhysicsFeature feature, BaseApplMode cp) {
        Vector<FeatureItem> eqs = new Vector<FeatureItem>();
        // Each name becomes its own FeatureItem line, in array order; duplicate names give
        // duplicate lines.
        for (String name : this.names) {
            eqs.add(new FeatureItem().appendText(name).endLine());
        }
        return new FeatureList(eqs.toArray(new FeatureItem[0]));
    }

    @Override
    public boolean collectLicenses(PhysicsFeature feature, List<com.zentaria.util.license.LicenseInfo> licenseIDsToAcquire) {
        // Empties the caller's list instead of adding to it, so no licenses are acquired for this
        // feature, and returns true.
        licenseIDsToAcquire.clear();
        return true;
    }

    @Override
    public boolean collectOptionalLicenses(PhysicsFeature feature, List<com.zentaria.util.license.LicenseInfo> licenseIDsToAcquire) {
        licenseIDsToAcquire.clear();
        return true;
    }
}
