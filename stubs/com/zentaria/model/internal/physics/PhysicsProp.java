// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsProp (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IApplProp;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.MultiphysicsContributor;
import com.zentaria.model.internal.ParameterEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.license.LicenseType;

/** A property node of a physics node, holding parameter values against the specs of the interface's property. */
public class PhysicsProp extends ModelEntity implements ParameterEntity, MultiphysicsContributor {
    protected final Physics physics;
    protected final String containerID;
    protected boolean mute = false;
    protected final Store params = new Store(this) {
        public ParamSpec getSpec(String name) {
            IApplProp prop = initializedProp();
            return prop != null && prop.hasParam(name) ? prop.getSpec(name) : null;
        }

        public String[] specNames() {
            IApplProp prop = initializedProp();
            return prop != null ? prop.getParamNames() : new String[0];
        }
    };

    /** The interface's property, with its specs set up (as the host asks it to). */
    private IApplProp initializedProp() {
        IApplProp prop = getProp();
        if (prop != null) {
            prop.ensureSpecInitialized(physics.getApp());
        }
        return prop;
    }

    public PhysicsProp(Model model, String tag, Physics physics, String containerID) {
        super(model, tag);
        this.physics = physics;
        this.containerID = containerID;
    }

    /** The name of the interface's property this node is bound to. */
    public String getContainerID() {
        return containerID;
    }

    public IApplProp getProp() {
        return physics.getApp().getProp(containerID);
    }

    public Physics getApplmode() {
        return physics;
    }

    // ---- parameters ----

    public Store store() {
        return params;
    }

    @Override
    protected ModelEntity setProperty(String name, Object value) {
        params.set(name, value);
        return this;
    }

    @Override
    public String getString(String name) {
        return params.getParamValue(name).getString();
    }

    @Override
    public String[] getStringArray(String name) {
        return params.getParamValue(name).getStringArray();
    }

    /** A parameter is active when every activator of its spec is fulfilled. */
    public boolean isActive(String name) {
        ParamSpec spec = getSpec(name);
        if (spec == null || spec.getActivatedBy() == null) {
            return spec != null || params.hasParam(name);
        }
        int sdim = physics.getApp() != null ? physics.getApp().getSDimMax() : -1;
        for (ParamActivator act : spec.getActivatedBy()) {
            if (!act.fulfilled(physics, this, sdim)) {
                return false;
            }
        }
        return true;
    }

    PhysicsProp copyFor(Physics owner) {
        PhysicsProp copy = new PhysicsProp(model, tag, owner, containerID);
        copy.properties.putAll(properties);
        copy.params.copyFrom(params);
        return copy;
    }

    // ---- model building ----

    public LicenseType[][] multiphysics(StudyFeature study, EVAL eval) {
        getProp().multiphysics(model, study, physics, this, eval);
        return new LicenseType[0][];
    }

    public boolean muteMultiphysics() {
        return mute;
    }
}
