// Stand-in for the host program's com.zentaria.model.internal.events.ModelEventManager (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.model.operations.IOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Keeps the event handlers registered with the model and, when an event is fired, hands it to the owner of every
 * matching handler (tagged with the handler's name): a physics node's interface, a feature's or property's
 * interface object, or a coordinate system's operation.
 */
public class ModelEventManager {

    /** One registered handler. */
    public static class Handler {
        final String kind;
        final PrimitiveModelEntity source;
        final Enum<?> type;
        final int attribute;
        final String filter;
        final String param;
        final ModelEntity owner;
        final String name;
        final boolean flag;

        Handler(String kind, PrimitiveModelEntity source, Enum<?> type, int attribute, String filter, String param,
                ModelEntity owner, String name, boolean flag) {
            this.kind = kind;
            this.source = source;
            this.type = type;
            this.attribute = attribute;
            this.filter = filter;
            this.param = param;
            this.owner = owner;
            this.name = name;
            this.flag = flag;
        }

        boolean same(Handler h) {
            return kind.equals(h.kind) && source == h.source && type == h.type && attribute == h.attribute
                    && eq(param, h.param) && eq(filter, h.filter) && owner == h.owner && eq(name, h.name);
        }
    }

    private final List<Handler> handlers = new ArrayList<Handler>();
    private final List<Physics> multiphysicsHandlers = new ArrayList<Physics>();

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private void register(Handler h) {
        for (Handler old : handlers) {
            if (old.same(h)) {
                return;
            }
        }
        handlers.add(h);
    }

    public List<Handler> getHandlers() {
        return new ArrayList<Handler>(handlers);
    }

    // ---- registration ----

    public void addEntityEventHandler(ModelEntity source, ENTITY_EVENT_TYPES type, ModelEntity owner, String name, boolean flag) {
        register(new Handler("entity", source, type, -1, null, null, owner, name, flag));
    }

    public void addEntityEventHandler(ModelEntity source, ENTITY_EVENT_TYPES type, int attribute, ModelEntity owner, String name,
            boolean flag) {
        register(new Handler("entity", source, type, attribute, null, null, owner, name, flag));
    }

    public void addListEventHandler(ModelEntityList list, LIST_EVENT_TYPES type, ModelEntity owner, String name, boolean flag) {
        register(new Handler("list", list, type, -1, null, null, owner, name, flag));
    }

    public void addParameterEventHandler(ModelEntity source, PARAMETER_EVENT_TYPES type, String param, ModelEntity owner,
            String name, boolean flag) {
        register(new Handler("parameter", source, type, -1, null, param, owner, name, flag));
    }

    /** A handler on every member of a list whose interface ID is {@code featureID} (any member if null). */
    public void addParameterEventHandler(ModelEntityList list, PARAMETER_EVENT_TYPES type, String featureID, String param,
            ModelEntity owner, String name, boolean flag) {
        register(new Handler("parameter", list, type, -1, featureID, param, owner, name, flag));
    }

    public void addPropertyEventHandler(ModelEntity source, PROPERTY_EVENT_TYPES type, String property, ModelEntity owner,
            String name, boolean flag) {
        register(new Handler("property", source, type, -1, null, property, owner, name, flag));
    }

    public void removePropertyEventHandler(ModelEntity source, PROPERTY_EVENT_TYPES type, String property, ModelEntity owner,
            String name, boolean flag) {
        Handler gone = new Handler("property", source, type, -1, null, property, owner, name, flag);
        handlers.removeIf(h -> h.same(gone));
    }

    public void addMultiphysicsEventHandler(Physics physics) {
        if (!multiphysicsHandlers.contains(physics)) {
            multiphysicsHandlers.add(physics);
        }
    }

    // ---- matching ----

    /** The source is the entity itself or a list the entity is a member of. */
    private static boolean fromSource(Handler h, PrimitiveModelEntity object) {
        return h.source == object || (h.source instanceof ModelEntityList && object.getContainer() == h.source);
    }

    private static String featureID(PrimitiveModelEntity object) {
        return object instanceof PhysicsFeature ? ((PhysicsFeature) object).getApplfeatureID() : null;
    }

    // ---- firing ----

    public void fireEntityEvent(ModelEntity object, ENTITY_EVENT_TYPES type, int attribute, Object oldValue) {
        for (Handler h : getHandlers()) {
            if (h.kind.equals("entity") && h.type == type && fromSource(h, object)
                    && (h.attribute < 0 || attribute < 0 || h.attribute == attribute)) {
                ModelEntityEvent e = new ModelEntityEvent(object, type, attribute, oldValue, h.name, this);
                dispatch(h.owner, (f, app) -> f.getApplfeature().handleEvent(e, f, app),
                        (p, app) -> p.getProp().handleEvent(e, p, app), app -> app.handleEvent(e));
            }
        }
    }

    public void fireListEvent(ModelEntityList list, LIST_EVENT_TYPES type, PrimitiveModelEntity object) {
        for (Handler h : getHandlers()) {
            if (h.kind.equals("list") && h.source == list && (h.type == type || h.type == LIST_EVENT_TYPES.ANY)) {
                ModelEntityListEvent e = new ModelEntityListEvent(list, object, type, h.name, this);
                dispatch(h.owner, (f, app) -> f.getApplfeature().handleEvent(e, f, app),
                        (p, app) -> p.getProp().handleEvent(e, p, app), app -> app.handleEvent(e));
            }
        }
    }

    public void fireParameterEvent(ModelEntity object, String param, ParamValue oldValue, ParamValue newValue) {
        for (Handler h : getHandlers()) {
            if (h.kind.equals("parameter") && fromSource(h, object)
                    && (h.type == PARAMETER_EVENT_TYPES.ANYPARAMETER || eq(h.param, param))
                    && (h.filter == null || h.filter.equals(featureID(object)))) {
                ParameterEvent e = new ParameterEvent(object, param, oldValue, newValue, h.name, this);
                dispatch(h.owner, (f, app) -> f.getApplfeature().handleEvent(e, f, app),
                        (p, app) -> p.getProp().handleEvent(e, p, app), app -> app.handleEvent(e));
            }
        }
    }

    public void firePropertyEvent(ModelEntity object, String property, Object oldValue, Object newValue) {
        for (Handler h : getHandlers()) {
            if (h.kind.equals("property") && fromSource(h, object)
                    && (h.type == PROPERTY_EVENT_TYPES.ANYPROPERTY || eq(h.param, property))) {
                dispatch(h.owner, new PropertyEvent(object, property, oldValue, newValue, h.name, this));
            }
        }
    }

    public void fireMultiphysicsEvent(MultiphysicsEvent event) {
        for (Physics physics : new ArrayList<Physics>(multiphysicsHandlers)) {
            if (physics.getApp() != null) {
                physics.getApp().handleEvent(event);
            }
        }
    }

    // ---- dispatch to the owner ----

    private static IApplMode appOf(ModelEntity owner) {
        if (owner instanceof PhysicsFeature) {
            return ((PhysicsFeature) owner).getApplmode().getApp();
        }
        if (owner instanceof PhysicsProp) {
            return ((PhysicsProp) owner).getApplmode().getApp();
        }
        return ((Physics) owner).getApp();
    }

    /** Hands an event to the owner's interface object; false if the owner is no physics node, feature or property. */
    private boolean dispatch(ModelEntity owner, BiConsumer<PhysicsFeature, IApplMode> toFeature,
            BiConsumer<PhysicsProp, IApplMode> toProp, Consumer<IApplMode> toPhysics) {
        if (owner instanceof PhysicsFeature) {
            toFeature.accept((PhysicsFeature) owner, appOf(owner));
        } else if (owner instanceof PhysicsProp) {
            toProp.accept((PhysicsProp) owner, appOf(owner));
        } else if (owner instanceof Physics) {
            toPhysics.accept(appOf(owner));
        } else {
            return false;
        }
        return true;
    }

    private void dispatch(ModelEntity owner, PropertyEvent event) {
        if (!dispatch(owner, (f, app) -> f.getApplfeature().handleEvent(event, f, app),
                (p, app) -> p.getProp().handleEvent(event, p, app), app -> app.handleEvent(event))
                && owner instanceof PropFeature) {
            IOperation op = ((PropFeature) owner).getOperation();
            if (op instanceof ICoordsysOperation) {
                ((ICoordsysOperation) op).handleEvent(event, (PropFeature) owner);
            }
        }
    }
}
