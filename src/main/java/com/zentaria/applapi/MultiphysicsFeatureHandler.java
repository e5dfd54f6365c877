/*
 * Configures a shared parameter registry by having each sub-application's heat feature, taken from
 * its own factory, configure it.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.features.HeatFeature;
import com.zentaria.applapi.handlers.FeatureHandler;
import com.zentaria.util.exceptions.FlException;

public class MultiphysicsFeatureHandler extends FeatureHandler {

    public MultiphysicsFeatureHandler(BaseApplMode apm) throws FlException {
        super(apm);
    }

    // Delegates to the feature handler of each sub-application.
    @Override
    public void configure(ParamRegistry spec, BaseApplMode apm) throws FlException {
        // apm must be a MultiphysicsMode. Sub-applications write into the same spec in list order,
        // and any whose factory returns no heat feature is skipped.
        for (BaseApplMode baseApplMode : ((MultiphysicsMode) apm).subApps) {            
            HeatFeature fd = baseApplMode.getApplModeFactory().getFeatureFactory(baseApplMode).heatFeature(baseApplMode);
            if (fd != null) {
                fd.configure(spec, baseApplMode);
            }            
        }
    }
}
