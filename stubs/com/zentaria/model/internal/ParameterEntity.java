// Stand-in for the host program's com.zentaria.model.internal.ParameterEntity (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.MultiphysicsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A model entity holding named parameter values. */
public interface ParameterEntity extends ParameterContainer {

    /** The entity's parameter values. */
    Store store();

    default ParamSpec getSpec(String name) {
        return store().getSpec(name);
    }

    default boolean hasParam(String name) {
        return store().hasParam(name);
    }

    default ParamValue getParamValue(String name) {
        return store().getParamValue(name);
    }

    /** The names of all parameters. */
    default String[] params() {
        return store().names();
    }

    /** All parameter values by name. */
    default Map<String, ParamValue> getParam() {
        return store().all();
    }

    default void updateParams() {
        store().update();
    }

    default String[][] getDblStringArray(String name) {
        return getParamValue(name).getDblStringArray();
    }

    /**
     * The parameter values of one entity: a value not yet set is taken from the default of the spec registered for
     * it; setting a value checks out the licences its spec names for that value and fires a parameter event.
     */
    abstract class Store {
        protected final ModelEntity owner;
        protected final Map<String, ParamValue> params = new LinkedHashMap<String, ParamValue>();

        protected Store(ModelEntity owner) {
            this.owner = owner;
        }

        /** The spec registered for a parameter (null if none). */
        public abstract ParamSpec getSpec(String name);

        /** The names of the parameters registered. */
        public abstract String[] specNames();

        public boolean hasParam(String name) {
            return params.containsKey(name) || Arrays.asList(specNames()).contains(name);
        }

        public String[] names() {
            List<String> names = new ArrayList<String>(Arrays.asList(specNames()));
            for (String n : params.keySet()) {
                if (!names.contains(n)) {
                    names.add(n);
                }
            }
            return names.toArray(new String[names.size()]);
        }

        public ParamValue getParamValue(String name) {
            ParamValue v = params.get(name);
            if (v == null) {
                ParamSpec spec = getSpec(name);
                String[][] def = spec == null ? null
                        : owner instanceof ParameterContainer ? spec.getDefault((ParameterContainer) owner) : spec.getDefault();
                if (def == null) {
                    if (spec == null && !hasParam(name)) {
                        throw new IllegalArgumentException("Unknown parameter: " + name);
                    }
                    def = new String[][] {{""}};
                }
                v = new ParamValue(name, def);
                params.put(name, v);
            }
            return v;
        }

        /** All parameter values by name (those not yet set at their defaults). */
        public Map<String, ParamValue> all() {
            for (String n : specNames()) {
                getParamValue(n);
            }
            return params;
        }

        /** Refreshes the values against the current specs (new parameters get their defaults). */
        public void update() {
            for (String n : specNames()) {
                getParamValue(n).updateValue(getSpec(n));
            }
        }

        public void set(String name, Object value) {
            ParamValue old = hasParam(name) ? getParamValue(name) : null;
            ParamValue oldCopy = old != null ? new ParamValue(name, (String[][]) old.getValue()) : null;
            ParamValue now = new ParamValue(name, ParamValue.toMatrix(value));
            ParamSpec spec = getSpec(name);
            if (spec != null) {
                // the licences the value needs are checked out first (the licence stand-in refuses any it is asked for)
                MultiphysicsUtil.checkOutRequiredLicenses(spec.getLicenseRequirements(now.getString()));
            }
            params.put(name, now);
            Model model = owner.getModel();
            if (model != null) {
                model.getModelEventManager().fireParameterEvent(owner, name, oldCopy, now);
            }
        }

        /** Copies the values of another store. */
        public void copyFrom(Store other) {
            for (Map.Entry<String, ParamValue> e : other.params.entrySet()) {
                params.put(e.getKey(), new ParamValue(e.getKey(), (String[][]) e.getValue().getValue()));
            }
        }

        public boolean getBoolean(String name) {
            String s = getParamValue(name).getString();
            return s.equals("1") || s.equals("on") || s.equals("true");
        }
    }
}
