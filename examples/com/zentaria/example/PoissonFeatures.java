package com.zentaria.example;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.FeatureFactory;

/**
 * The features of {@link PoissonMode}: its own {@link PoissonFeature}, which is the default on all domains, plus the
 * framework's default features (initial values and the standard features), which this class keeps as they are.
 */
public class PoissonFeatures extends FeatureFactory {

    @Override
    protected ApplFeatureBase[] createFeatures(BaseApplMode applmode) {
        // PoissonFeature is the only feature added; the framework's own defaults stay as they are.
        return new ApplFeatureBase[] {new PoissonFeature(applmode)};
    }

    @Override
    protected String[] getDomainNames(BaseApplMode mode, DomainType type, int dim) {
        // Only geometric entities of the highest dimension get PoissonFeature as their default; in
        // 2D these are the domains, not the boundaries. Every other type or dimension gets null.
        return type == DomainType.GEOMETRY && dim == mode.getSDimMax() ? new String[] {PoissonFeature.NAME} : null;
    }
}
