/*
 * Keeps a named feature's parameter registry together with an ordered array of listeners that fill
 * it in. addFeatures builds that array with the default listeners first. ensureSpecInitialized
 * creates the registry lazily and runs the listener hooks in fixed phases: onStart, onStop,
 * onUpdate for valid values, onCreate for defaults, then onRemove. refresh repeats the same phases
 * on a cleared registry with multiphysics events muted, and it also pushes values into the model
 * parameters. Getters that need the registry throw until it exists, while the update methods
 * silently do nothing.
 */
package com.zentaria.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ActiveSpec;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.util.methods.ArrayUtils;

import java.util.List;

public abstract class AbstractApplFeature {

    private String name;
    private String descr;
    private ParamRegistry spec;
    /**
     * Every hook loop walks this array front to back, so listeners from createDefaultFeatures
     * always run before those from createFeatures; it is empty until addFeatures runs.
     */
    private ApplModeListener[] features;
    private ApplModeID applModeID;

    protected AbstractApplFeature(String name, String descr, IApplMode appl) {
        super();
        this.name = name;
        this.descr = descr;
        this.features = new ApplModeListener[0];
        this.applModeID = appl.getApplModeID();
    }

    /**
     * Replaces any earlier listener array and returns this for chaining. Call it before
     * ensureSpecInitialized: once the registry exists, that method returns early, so listeners
     * added later only contribute on the next refresh.
     */
    public final AbstractApplFeature addFeatures(BaseApplMode mode) {
        this.features = createFeatures(mode);
        // default features come first
        this.features = (ApplModeListener[]) ArrayUtils.concat(new ApplModeListener[][] {
                createDefaultFeatures(), this.features });
        return this;
    }

    abstract protected ApplModeListener[] createFeatures(BaseApplMode mode);

    /**
     * Idempotent, since a non-null registry ends it at once. The cast means any IApplMode that is
     * not a BaseApplMode causes a ClassCastException here.
     */
    public void ensureSpecInitialized(IApplMode mode) {
        if (this.spec != null) {
            return;
        }
        BaseApplMode appl = (BaseApplMode) mode;
        this.spec = createSpec();
        for (ApplModeListener feature : features) {
            feature.onStart(this.spec, appl);
        }
        // This is a second pass rather than a call inside the first loop, so every listener's
        // onStop sees what all listeners added in onStart.
        for (ApplModeListener feature : features) {
            feature.onStop(this.spec, appl);
        }
        // Valid values are recomputed before defaults are applied, and onRemove runs last; refresh
        // keeps the same order.
        updateValidValues(appl);
        updateDefaults(appl);
        finishUpdate(appl);
    }

    protected ParamRegistry createSpec() {
        return new ParamRegistry();
    }

    private void checkInitialized() {
        if (this.spec == null) {
            throw new IllegalStateException("Feature not initialized.");
        }
    }

    /**
     * Unlike the getters, this silently skips the work when the registry has not been created yet.
     */
    public void updateDefaults(BaseApplMode appl) {
        if (this.spec == null) {
            return;
        }
        for (ApplModeListener feature : features) {
            feature.onCreate(this.spec, appl);
        }
    }

    public void updateValidValues(BaseApplMode appl) {
        if (this.spec == null) {
            return;
        }
        // Resetting first means each onUpdate pass builds valid values from a reset state rather
        // than on top of the previous pass.
        this.spec.resetValidValues2();
        for (ApplModeListener feature : features) {
            feature.onUpdate(this.spec, appl);
        }
    }

    public final void finishUpdate(BaseApplMode appl) {
        if (this.spec == null) {
            return;
        }
        for (ApplModeListener feature : this.features) {
            feature.onRemove(this.spec, appl);
        }
    }

    public final void refresh(BaseApplMode appl, Physics physics) {
        if (this.spec == null) {
            return;
        }
        // The previous mute flag is saved and restored in finally, so an enclosing caller that had
        // muted events keeps that state, even if a listener throws.
        boolean before = appl.muteMultiphysicsEvents();
        try {
            appl.muteMultiphysicsEvents(true);
            this.spec.clearAll();
            for (ApplModeListener feature : features) {
                feature.onStart(this.spec, appl);
            }
            for (ApplModeListener feature : features) {
                feature.onStop(this.spec, appl);
            }
            updateValidValues(appl);
            updateDefaults(appl);
            // Parameter values are only pushed here, not during ensureSpecInitialized.
            updateParamValues(appl);
            finishUpdate(appl);
            // Runs last, while events are still muted.
            onPhysicsRefresh(appl, physics);
        } finally {
            appl.muteMultiphysicsEvents(before);
        }
    }

    protected void onPhysicsRefresh(BaseApplMode appl, Physics pde) {
        // NOOP
    }

    public abstract void updateParamValues(BaseApplMode appl);

    /** Brings the parameter values of the model nodes of this feature in line with its specs. */
    public void refreshParams(BaseApplMode appl) {
        updateParamValues(appl);
    }

    public final ParamRegistry getSpecInstance() {
        checkInitialized();
        return this.spec;
    }

    public final String[] getParamNames() {
        checkInitialized();
        return spec.getSpecNames();
    }

    public boolean acceptsParam(String name) {
        return false;
    }

    public final boolean hasParam(String name) {
        checkInitialized();
        return spec.isSpec(name);
    }

    public final String getName() {
        return this.name;
    }

    public String getDescr()
    {
        return this.descr;
    }

    public ApplModeID getApplModeID() {
        return this.applModeID;
    }
    
    abstract protected ApplModeListener[] createDefaultFeatures();

    public SDimType[] getSDimTypes() {
        return SDimType.values();
    }

    /**
     * isSolvedFor filters through this method, so overriding it changes which analyses this
     * feature is solved for.
     */
    public AnalysisID[] getValidAnalysisTypes(IApplMode appl) {
        return appl.getValidAnalysisTypes();
    }
    
    public <T extends ApplModeListener> List<T> getFeaturesOfType(Class<T> type, boolean searchRecursive) {
        return PhysicsUtil.getChildrenOfType(this.features, type, searchRecursive);
    }

    public final ActiveSpec getActiveSpec(final String optionalSwitch) {
        return getSpecInstance().getActiveSpec(optionalSwitch);
    }

    public final String[] getGroupMembers(String gname) {
        return getSpecInstance().getGroupMembers(gname);
    }

    public final String[] getActiveGroups() {
        ParamRegistry spec = getSpecInstance();
        return spec.getGroupNames();
    }

    protected void registerEventHandlers(ModelEventManager manager, BaseApplMode appl, PhysicsFeature modelInstance) {
        // noop
    }
    
    public boolean solveFor(IAnalysisOperation op, IApplMode appl, ModelEntity entity) {
       return isSolvedFor(op, appl, entity);
    }
    
    /**
     * Checks run in order. If appl refuses the entity, the result is false. If op is not active
     * for the entity's derived-from entity, the result is false. If appl has an equation-form
     * operation, its isValidType alone decides and op.isValid is never consulted. Otherwise op
     * must accept the valid analysis types. A null op passes both op checks; for example, with op
     * null, no equation-form operation and appl.solveFor true, the result is true.
     */
    protected final boolean isSolvedFor(final IAnalysisOperation op, IApplMode appl, ModelEntity entity) {
        if (!appl.solveFor(op, appl, entity)) {
            return false;
        }
        if (op != null && !op.isActive(entity.getDerivedFrom())) {
            return false;
        }
        IAnalysisOperation eqOp = ((BaseApplMode)appl).getEquationFormOperation();
        if (eqOp != null) {
            return eqOp.isValidType(this.getValidAnalysisTypes(appl), entity.getDerivedFrom());
        }
        if (op != null && !op.isValid(this.getValidAnalysisTypes(appl), entity.getDerivedFrom())) {
            return false;
        }
        return true;
    }
    
    public boolean useCustomizedGui(IApplMode appl) {
        return true;
    }
}
