/*
 * A base for property features. It inherits the registry handling, but its final createFeatures
 * adds nothing, so only the default listeners take part. Model events are routed to the first
 * matching named handler from getEventHandlers. multiphysics applies the property's contributors
 * and variable constraints to one VariableBuilder for each requested evaluation phase.
 * updateParamValues copies the spec values into the parameters of every model property tagged with
 * this feature's name.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.events.EntityEventListener;
import com.zentaria.applapi.events.EventHandlerBase;
import com.zentaria.applapi.events.ListEventListener;
import com.zentaria.applapi.events.ParameterEventListener;
import com.zentaria.applapi.events.PropertyEventListener;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplProp;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.ParameterEvent;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.MultiphysicsException;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractPhysicsProp extends AbstractApplFeature implements IApplProp {
  
    public AbstractPhysicsProp(String name, String descr, IApplMode appl) {
        super(name, descr, appl);
    }
    
    /**
     * The default does nothing.
     */
    public void postLoadMigrate(PhysicsProp prop, int oldModelVersion, int newModelVersion) {
    }    
    
    /**
     * Called again on every SHAPE and WEAK pass of multiphysics, so it must return contributors
     * that are ready to apply; createVariableContributions serves the VARIABLES pass in the same
     * way.
     */
    public abstract ModelContributor[] createContributors(PhysicsProp prop, BaseApplMode appl);
    
    public abstract PairConstraint[] createVariableContributions(PhysicsProp prop, BaseApplMode appl);
    
    /**
     * Goes through getSpecInstance, so it throws IllegalStateException until the registry is
     * initialized.
     */
    public ParamSpec getSpec(String tag) {
        return getSpecInstance().getSpec(tag);
    }
    
    @Override
    public final void addEventHandlers(ModelEventManager manager, Physics physics, PhysicsProp prop, IApplMode appl) {
        // Each handler from getEventHandlers registers itself. After that, the
        // registerEventHandlers hook is called with a null feature instance.
        EventHandlerBase[] handlers = this.getEventHandlers((BaseApplMode) appl, prop);
        for (EventHandlerBase eventHandler : handlers) {
            eventHandler.registerHandlers(manager, physics, prop);
        }
        registerEventHandlers(manager, (BaseApplMode) appl, null);        
    }
    
    /**
     * Handlers are fetched fresh on each event. The first one that implements EntityEventListener
     * and whose name equals the event tag receives the event, and no other handler does. For
     * example, with a PropertyEventListener named "x" followed by an EntityEventListener named
     * "x", an entity event tagged "x" reaches only the second. If nothing matches,
     * onUnhandledEntityEvent runs. The three overloads below route the other event kinds the same
     * way.
     */
    public final void handleEvent(ModelEntityEvent event, PhysicsProp feature, IApplMode modeler) {
        EventHandlerBase[] eventHandlers = this.getEventHandlers((BaseApplMode) modeler, feature);
        for (EventHandlerBase eventHandler : eventHandlers) {
            if (eventHandler instanceof EntityEventListener && eventHandler.getName().equals(event.getTag())) {
                ((EntityEventListener) eventHandler).onEntityEvent(event);
                return;
            }
        }
        onUnhandledEntityEvent(event, feature, (BaseApplMode) modeler);
    }
    
    protected void onUnhandledEntityEvent(ModelEntityEvent event, PhysicsProp feature, BaseApplMode appl) {    
    }
    
    public final void handleEvent(ModelEntityListEvent event, PhysicsProp feature, IApplMode modeler) {
        EventHandlerBase[] eventHandlers = this.getEventHandlers((BaseApplMode) modeler, feature);
        for (EventHandlerBase eventHandler : eventHandlers) {
            if (eventHandler instanceof ListEventListener && eventHandler.getName().equals(event.getTag())) {
                ((ListEventListener) eventHandler).onListEvent(event);
                return;
            }
        }
        onUnhandledListEvent(event, feature, (BaseApplMode) modeler);
    }
    
    protected void onUnhandledListEvent(ModelEntityListEvent event, PhysicsProp feature, BaseApplMode appl) {    
    }
    
    public final void handleEvent(ParameterEvent event, PhysicsProp feature, IApplMode modeler) {
        EventHandlerBase[] eventHandlers = this.getEventHandlers((BaseApplMode) modeler, feature);
        for (EventHandlerBase eventHandler : eventHandlers) {
            if (eventHandler instanceof ParameterEventListener && eventHandler.getName().equals(event.getTag())) {
                ((ParameterEventListener) eventHandler).onParameterEvent(event);
                return;
            }
        }
        onUnhandledParameterEvent(event, feature, (BaseApplMode) modeler);
    }
    
    protected void onUnhandledParameterEvent(ParameterEvent event, PhysicsProp feature, BaseApplMode appl) {    
    }
    
    public final void handleEvent(PropertyEvent event, PhysicsProp feature, IApplMode modeler) {
        EventHandlerBase[] eventHandlers = this.getEventHandlers((BaseApplMode) modeler, feature);
        for (EventHandlerBase eventHandler : eventHandlers) {
            if (eventHandler instanceof PropertyEventListener && eventHandler.getName().equals(event.getTag())) {
                ((PropertyEventListener) eventHandler).onPropertyEvent(event);
                return;
            }
        }
        onUnhandledPropertyEvent(event, feature, (BaseApplMode) modeler);
    }
    
    protected void onUnhandledPropertyEvent(PropertyEvent event, PhysicsProp feature, BaseApplMode appl) {    
    }
    
    /**
     * With this default, every event falls through to the onUnhandled hooks, which do nothing.
     */
    protected EventHandlerBase[] getEventHandlers(BaseApplMode appl, PhysicsProp feature) {
        return new EventHandlerBase[]{};
    }
    
    public final void multiphysics(Model owner, StudyFeature activeStudy, Physics physics, PhysicsProp source, EVAL... evaluations) {
        final BaseApplMode appl = (BaseApplMode)physics.getApp();                
        // The mute flag is saved and restored in finally, as in refresh, so muting nests and
        // survives exceptions.
        boolean oldFlag = appl.muteMultiphysicsEvents();
        try {
            appl.muteMultiphysicsEvents(true);
            
            // One builder serves all evaluations, bound to the source property entity.
            final VariableBuilder vb = appl.getAppl2Model(owner, activeStudy, physics);
            vb.setEntity(source);
            // Contributors come from the prop attached to source, which need not be this instance.
            final AbstractPhysicsProp prop = (AbstractPhysicsProp) source.getProp();        
            // Evaluations run in argument order. A repeated value runs its phase again, and an
            // empty argument list does nothing.
            for (EVAL evaluation : evaluations) {
                switch(evaluation) {
                    case SHAPE:
                        for (ModelContributor contributor : prop.createContributors(source, appl)) {
                            // Each contributor gets its own try. The sub-application is set before
                            // the call and always cleared afterward. A MultiphysicsException is
                            // recorded in the variable registry and the loop moves on to the next
                            // contributor. Any other exception propagates after the clear and the
                            // restore of the flag.
                            try {
                                vb.updateSubAppFromProp(appl, source);
                                contributor.applyModel(vb, appl, null);    
                            } catch (MultiphysicsException e) {
                                vb.getVariableRegistry().recordException(e);
                            } finally { 
                                vb.clearSubApp();
                            }
                        }
                        break;
                    case VARIABLES:
                        for (PairConstraint variableBinder : prop.createVariableContributions(source, appl)) {
                            try {
                                vb.updateSubAppFromProp(appl, source);
                                variableBinder.applyConstraint(vb, appl, null);    
                            } catch (MultiphysicsException e) {
                                vb.getVariableRegistry().recordException(e);
                            } finally { 
                                vb.clearSubApp();
                            }
                        }
                        break;
                    case WEAK:
                        // Only the WEAK phase checks the selection; SHAPE and VARIABLES run even
                        // when it is empty.
                        if (physics.selection().isEmpty()) {
                            // no selection: nothing is added
                            break;
                        }
                        for (ModelContributor weakAnalyzer : prop.createContributors(source, appl)) {
                            try {
                                vb.updateSubAppFromProp(appl, source);
                                // Uses the same contributors as SHAPE, but calls updateModel
                                // instead of applyModel.
                                weakAnalyzer.updateModel(vb, appl, null);    
                            } catch (MultiphysicsException e) {
                                vb.getVariableRegistry().recordException(e);
                            } finally { 
                                vb.clearSubApp();
                            }
                        }                
                        break;
                    // Any other EVAL value is ignored.
                    default:
                        break;
                }
            }
        } finally {
            appl.muteMultiphysicsEvents(oldFlag);
        }
    }

    @Override
    public void updateParamValues(BaseApplMode appl) 
    {
        // Scans every property of the model's application mode and updates only those whose tag
        // equals this feature's name.
        for (Iterator iterator = appl.getModelApplMode().prop().iterator(); iterator.hasNext();)
        {
            PhysicsProp prop = (PhysicsProp) iterator.next();
            if (prop.tag().equals(this.getName()))
            {
                for (ParamValue pv : (Collection<ParamValue>) (Collection) prop.getParam().values()) {
                    // Each parameter value takes the spec with the same tag. getSpec throws if the
                    // registry is not initialized.
                    pv.updateValue(this.getSpec(pv.getTag()));
                }
            }
        }
    }

    /**
     * Final and empty, so the listener array built by addFeatures is exactly
     * createDefaultFeatures().
     */
    @Override
    protected final ApplModeListener[] createFeatures(BaseApplMode apm) {
        return new ApplModeListener[] {};
    }        
}
