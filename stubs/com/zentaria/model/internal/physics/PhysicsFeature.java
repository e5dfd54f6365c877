// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsFeature (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.MultiphysicsContributor;
import com.zentaria.model.internal.ParameterEntity;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.license.LicenseType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feature of a physics node, bound to the interface's feature of its ID: holds the parameter values against that
 * feature's specs, its own selection (on the dimension the feature applies to) and its sub-features.
 */
public class PhysicsFeature extends PropFeature implements ParameterEntity, MultiphysicsContributor {
    protected final String applfeatureID;
    protected IApplFeature applfeature;
    protected int edim = -1;
    protected boolean isDefault = false;
    protected boolean mute = false;
    protected final PhysicsFeatureList subFeatures;
    protected final Store params = new Store(this) {
        public ParamSpec getSpec(String name) {
            ensureSpec();
            return applfeature.hasParam(name) ? applfeature.getSpec(name) : null;
        }

        public String[] specNames() {
            ensureSpec();
            return applfeature.getParamNames();
        }
    };

    /** The interface's feature sets its specs up on first use (as the host asks it to). */
    private void ensureSpec() {
        applfeature.ensureSpecInitialized(getApplmode().getApp());
    }
    protected final Map<String, FeatureInfo> infos = new LinkedHashMap<String, FeatureInfo>();

    public PhysicsFeature(Model model, String tag, String applfeatureID, PhysicsFeatureList list) {
        super(model, tag, applfeatureID, null);
        this.applfeatureID = applfeatureID;
        this.container = list;
        this.subFeatures = new PhysicsFeatureList(model, this);
        PrimitiveModelEntity owner = list.getContainer();
        this.applfeature = owner instanceof PhysicsFeature
                ? ((PhysicsFeature) owner).getApplfeature().getFeature(applfeatureID)
                : ((Physics) owner).getApp().getFeature(applfeatureID);
        Physics physics = getApplmode();
        IApplMode app = physics.getApp();
        // the dimension the feature lives in: the space dimension, or the parent feature's entity dimension
        int space = owner instanceof PhysicsFeature ? ((PhysicsFeature) owner).getEdim() : app.getSDimMax();
        this.edim = defaultEdim(applfeature.getAllowedEDims(app, space), space);
        ensureSpec();
        if (edim >= 0 && physics.geom() != null) {
            selection().geom(physics.geom(), edim);
        } else {
            selection().global();
        }
        // as the host does on creating a node: the domain types it applies to, and its selection filter
        setmatchtag(com.zentaria.model.internal.ModelTags.DomainType.name(), applfeature.getDomainTypes(edim, app));
        selection().setSelectionFilter(applfeature.getSelectionFilter(physics, this));
    }

    /** The highest allowed entity dimension within the space (the highest allowed one if none is); -1 if none. */
    private static int defaultEdim(int[] allowed, int space) {
        int best = -1;
        int highest = -1;
        for (int d : allowed != null ? allowed : new int[0]) {
            highest = Math.max(highest, d);
            if (d <= space) {
                best = Math.max(best, d);
            }
        }
        return best >= 0 ? best : highest;
    }

    public String getApplfeatureID() {
        return applfeatureID;
    }

    public IApplFeature getApplfeature() {
        return applfeature;
    }

    /** The physics node the feature belongs to. */
    public Physics getApplmode() {
        return ((PhysicsFeatureList) container).getPhysics();
    }

    public Model getParentModel() {
        return model;
    }

    public int getEdim() {
        return edim;
    }

    public FrameType getFrameType() {
        if (applfeature instanceof ApplFeatureBase && getApplmode().getApp() instanceof BaseApplMode) {
            return ((ApplFeatureBase) applfeature).getFrameType((BaseApplMode) getApplmode().getApp());
        }
        return FrameType.spatial;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    // ---- selection and sub-features ----

    public PhysicsFeatureList feature() {
        return subFeatures;
    }

    public PhysicsFeature feature(String tag) {
        return subFeatures.get(tag);
    }

    public FeatureInfo featureInfo(String tag) {
        FeatureInfo fi = infos.get(tag);
        if (fi == null) {
            infos.put(tag, fi = new FeatureInfo(tag));
        }
        return fi;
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
    public ModelEntity set(String name, boolean value) {
        params.set(name, value ? "1" : "0");
        return this;
    }

    @Override
    public Object get(String name) {
        return params.getParamValue(name).getValue();
    }

    @Override
    public boolean hasProperty(String name) {
        return params.hasParam(name);
    }

    @Override
    public String getString(String name) {
        return params.getParamValue(name).getString();
    }

    @Override
    public String[] getStringArray(String name) {
        return params.getParamValue(name).getStringArray();
    }

    @Override
    public String[][] getStringMatrix(String name) {
        return params.getParamValue(name).getDblStringArray();
    }

    @Override
    public boolean getBoolean(String name) {
        return params.getBoolean(name);
    }

    /** A parameter is active when every activator of its spec is fulfilled. */
    public boolean isActive(String name) {
        ParamSpec spec = getSpec(name);
        if (spec == null || spec.getActivatedBy() == null) {
            return spec != null || params.hasParam(name);
        }
        for (ParamActivator act : spec.getActivatedBy()) {
            if (!act.fulfilled(getApplmode(), this, edim)) {
                return false;
            }
        }
        return true;
    }

    /** A detached copy (parameters, selection and sub-features copied) in the given list. */
    PhysicsFeature copyInto(PhysicsFeatureList list) {
        PhysicsFeature copy = new PhysicsFeature(model, tag, applfeatureID, list);
        copy.name = name;
        copy.active = active;
        copy.isDefault = isDefault;
        copy.edim = edim;
        copy.matchTags.putAll(matchTags);
        copy.entityFlags.addAll(entityFlags);
        copy.params.copyFrom(params);
        copy.setSelection(selection().copy());
        for (PhysicsFeature sub : subFeatures) {
            copy.subFeatures.getFeatures().put(sub.tag(), sub.copyInto(copy.subFeatures));
        }
        return copy;
    }

    // ---- model building ----

    public LicenseType[][] multiphysics(StudyFeature study, EVAL eval) {
        if (!isActive()) {
            return new LicenseType[0][];
        }
        applfeature.multiphysics(model, study, getApplmode(), this, eval);
        LicenseType[] lic = applfeature.licenseRequirements();
        return lic != null && lic.length > 0 ? new LicenseType[][] {lic} : new LicenseType[0][];
    }

    public boolean muteMultiphysics() {
        return mute;
    }

    @Override
    public ModelEntity getDerivedFrom() {
        return derivedFrom;
    }
}
