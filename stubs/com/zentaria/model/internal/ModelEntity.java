// Stand-in for the host program's com.zentaria.model.internal.ModelEntity (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named model object: keeps what is set on it (properties, match tags, flags, labels) and gives it back. */
public class ModelEntity extends PrimitiveModelEntity {
    protected String name;
    protected String identifier;
    protected boolean active = true;
    protected ModelEntity derivedFrom;
    protected final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    protected final Map<String, String[]> matchTags = new LinkedHashMap<String, String[]>();
    protected final List<String> entityFlags = new ArrayList<String>();
    protected final List<Object> eventHooks = new ArrayList<Object>();
    protected final List<Object> eventAdapters = new ArrayList<Object>();
    protected final List<Object> clientEventAdapters = new ArrayList<Object>();

    public ModelEntity() {
    }

    public ModelEntity(Model model, String tag) {
        super(model, tag);
    }

    @Override
    public ModelEntity tag(String tag) {
        super.tag(tag);
        return this;
    }

    public String name() {
        return name != null ? name : tag;
    }

    public ModelEntity name(String name) {
        this.name = name;
        return this;
    }

    public String identifier() {
        return identifier != null ? identifier : tag;
    }

    public ModelEntity identifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    /** The attribute ID of the active state in attribute events. */
    public static final int ACTIVE_ATTRIBUTE = 6;

    public ModelEntity active(boolean active) {
        boolean old = this.active;
        this.active = active;
        if (old != active) {
            fireAttribute(ACTIVE_ATTRIBUTE, old);
        }
        return this;
    }

    /** Tells the handlers of the entity that one of its attributes changed. */
    protected void fireAttribute(int attribute, Object oldValue) {
        if (model != null) {
            model.getModelEventManager().fireEntityEvent(this,
                    com.zentaria.model.internal.events.ENTITY_EVENT_TYPES.ATTRIBUTE, attribute, oldValue);
        }
    }

    public ModelEntity getDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(ModelEntity derivedFrom) {
        this.derivedFrom = derivedFrom;
    }

    public IUnitConverter getConverter() {
        return model != null && model != this ? model.getConverter() : null;
    }

    public DisplayString getStyledDisplayString() {
        return new DisplayString(name() + " (" + tag() + ")");
    }

    public String getDisplayString() {
        return getStyledDisplayString().getText();
    }

    /** A new selection held by the entity. */
    protected LocalSelection ownSelection() {
        LocalSelection s = new LocalSelection(model);
        s.setContainer(this);
        return s;
    }

    // ---- scope ----

    /** The nearest enclosing entity that is not a list (null at the model). */
    protected ModelEntity scopeParent() {
        PrimitiveModelEntity c = container;
        while (c instanceof ModelEntityList) {
            c = c.getContainer();
        }
        return c instanceof ModelEntity && !(c instanceof Model) ? (ModelEntity) c : null;
    }

    /** The name of the namespace the entity opens for its variables, or null if it opens none. */
    protected String scopeName() {
        return null;
    }

    /** The scope of the model (component) the entity is in, e.g. "root.mod1.". */
    public String shortScopeDot() {
        return model != null ? model.scopeDot() : "root.";
    }

    /** The entity's own scope: the model's scope and the namespaces of the entity and of those holding it. */
    public String scopeDot() {
        ModelEntity parent = scopeParent();
        String base = parent != null ? parent.scopeDot() : shortScopeDot();
        String own = scopeName();
        return own != null ? base + own + "." : base;
    }

    // ---- properties ----

    public ModelEntity set(String name, String value) {
        return setProperty(name, value);
    }

    public ModelEntity set(String name, String[] value) {
        return setProperty(name, value);
    }

    public ModelEntity set(String name, String[][] value) {
        return setProperty(name, value);
    }

    public ModelEntity set(String name, int value) {
        return setProperty(name, String.valueOf(value));
    }

    public ModelEntity set(String name, boolean value) {
        return setProperty(name, value ? "on" : "off");
    }

    protected ModelEntity setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object get(String name) {
        return properties.get(name);
    }

    public String getString(String name) {
        Object v = properties.get(name);
        if (v instanceof String[][]) {
            String[][] m = (String[][]) v;
            return m.length > 0 && m[0].length > 0 ? m[0][0] : "";
        }
        if (v instanceof String[]) {
            String[] a = (String[]) v;
            return a.length > 0 ? a[0] : "";
        }
        return (String) v;
    }

    public String[] getStringArray(String name) {
        Object v = properties.get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return new String[] {(String) v};
        }
        if (v instanceof String[][]) {
            List<String> all = new ArrayList<String>();
            for (String[] row : (String[][]) v) {
                all.addAll(Arrays.asList(row));
            }
            return all.toArray(new String[all.size()]);
        }
        return (String[]) v;
    }

    public String[][] getStringMatrix(String name) {
        Object v = properties.get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return new String[][] {{(String) v}};
        }
        if (v instanceof String[]) {
            return new String[][] {(String[]) v};
        }
        return (String[][]) v;
    }

    public boolean getBoolean(String name) {
        String s = getString(name);
        return s != null && (s.equals("on") || s.equals("true") || s.equals("1"));
    }

    // ---- tags and flags ----

    public String[] getmatchtag(String name) {
        String[] v = matchTags.get(name);
        return v != null ? v.clone() : new String[0];
    }

    public void setmatchtag(String name, String[] values) {
        matchTags.put(name, values != null ? values.clone() : new String[0]);
    }

    public List<String> getEntityFlags() {
        return entityFlags;
    }

    public List<Object> getEventHooks() {
        return eventHooks;
    }

    public List<Object> getEventAdapters() {
        return eventAdapters;
    }

    public List<Object> getClientEventAdapters() {
        return clientEventAdapters;
    }

    /** A display text of an entity. */
    public static class DisplayString {
        private final String text;

        public DisplayString(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public String toPlainString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
