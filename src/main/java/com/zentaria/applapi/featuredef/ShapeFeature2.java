/*
 * A shape property that adds no contributors or variable contributions and only installs a
 * DiscretizationSettings listener. The listener is set up from two flags. frameListed starts true
 * only when the app mode has no frame utility, and useDefaultFrame starts false. The fluent
 * setters change the flags read by later createDefaultFeatures calls.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.fieldvars.DiscretizationSettings;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.util.exceptions.FlException;

public class ShapeFeature2
extends AbstractPhysicsProp {
    private boolean frameListed;
    private boolean useDefaultFrame;

    public ShapeFeature2(BaseApplMode cp) {
        super(VariableDB.ApiRes.ShapeProperty.name(), VariableDB.ApiRes.ShapeProperty.descr(), cp);
        // Frames are listed by default only when getFrameUtil returns null.
        this.frameListed = cp.getFrameUtil() == null;
        this.useDefaultFrame = false;
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        // The flags are read at call time, so a setter affects only settings created after it
        // runs; the third argument is fixed at true.
        return new ApplModeListener[]{new DiscretizationSettings(this.frameListed, this.useDefaultFrame, true)};
    }

    @Override
    public ModelContributor[] createContributors(PhysicsProp pp, BaseApplMode cp) throws FlException {
        return new ModelContributor[0];
    }

    @Override
    public PairConstraint[] createVariableContributions(PhysicsProp pp, BaseApplMode cp) {
        return new PairConstraint[0];
    }

    /**
     * Returns this so the call can be chained with setUseDefaultFrame.
     */
    public ShapeFeature2 setFrameListed(boolean frameListed) {
        this.frameListed = frameListed;
        return this;
    }

    public ShapeFeature2 setUseDefaultFrame(boolean useDefaultFrame) {
        this.useDefaultFrame = useDefaultFrame;
        return this;
    }
}
