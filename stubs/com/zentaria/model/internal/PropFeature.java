// Stand-in for the host program's com.zentaria.model.internal.PropFeature (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationManager;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativeutil.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A model node made by an operation (a coordinate system, a study step, a plot, a dataset...): the operation's ID,
 * the operation itself (made through the operation providers on first use) and the node's property values. A
 * property the operation's property set has is read and written there.
 */
public class PropFeature extends SelectionEntity {
    protected final String operationID;
    protected final OperationType operationType;
    protected IOperation operation;
    protected PropFeatureList features;

    public PropFeature(Model model, String tag, String operationID, OperationType operationType) {
        super(model, tag);
        this.operationID = operationID;
        this.operationType = operationType;
    }

    public String getOperationID() {
        return operationID;
    }

    /** The operation of the node, made and initialized on first use. */
    public IOperation getOperation() {
        if (operation == null && operationType != null && operationID != null) {
            IOperation op = OperationManager.create(operationType, operationID);
            if (op != null) {
                operation = op;
                op.initialize(this);
            }
        }
        return operation;
    }

    private Property property(String name) {
        IOperation op = operation != null ? operation : getOperation();
        return op != null && op.getPropSet() != null ? op.getPropSet().getFromAllProperty(name) : null;
    }

    // ---- properties ----

    @Override
    protected ModelEntity setProperty(String name, Object value) {
        Object old = get(name);
        Property p = property(name);
        if (p != null) {
            if (value instanceof String[][]) {
                p.set((String[][]) value);
            } else if (value instanceof String[]) {
                p.set((String[]) value);
            } else {
                p.set((String) value);
            }
        } else {
            properties.put(name, value);
        }
        if (model != null) {
            model.getModelEventManager().firePropertyEvent(this, name, old, value);
        }
        return this;
    }

    @Override
    public ModelEntity set(String name, boolean value) {
        Property p = property(name);
        if (p != null) {
            Object old = p.getValue();
            p.set(value);
            if (model != null) {
                model.getModelEventManager().firePropertyEvent(this, name, old, value);
            }
            return this;
        }
        return super.set(name, value);
    }

    @Override
    public Object get(String name) {
        Property p = property(name);
        return p != null ? p.getValue() : properties.get(name);
    }

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name) || property(name) != null;
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> all = new LinkedHashMap<String, Object>(properties);
        IOperation op = getOperation();
        if (op != null && op.getPropSet() != null) {
            for (Property p : op.getPropSet().getAllProperties()) {
                all.put(p.getName(), p.getValue());
            }
        }
        return all;
    }

    @Override
    public String getString(String name) {
        Property p = property(name);
        return p != null ? p.getString() : super.getString(name);
    }

    @Override
    public String[] getStringArray(String name) {
        Property p = property(name);
        return p != null ? p.getStringArray() : super.getStringArray(name);
    }

    @Override
    public String[][] getStringMatrix(String name) {
        Property p = property(name);
        return p != null ? p.getStringMatrix() : super.getStringMatrix(name);
    }

    @Override
    public boolean getBoolean(String name) {
        Property p = property(name);
        return p != null ? p.getBoolean() : super.getBoolean(name);
    }

    // ---- sub-nodes ----

    /** The sub-nodes (made by the node's operation type). */
    public PropFeatureList getFeature() {
        if (features == null) {
            features = new PropFeatureList(model, this, operationType);
        }
        return features;
    }

    /** The name, numbered when another node of the same list already has it. */
    public String getUniqueName(String base) {
        java.util.Set<String> used = new java.util.HashSet<String>();
        if (container instanceof ModelEntityList) {
            for (Object o : (ModelEntityList<?>) container) {
                if (o != this && o instanceof ModelEntity) {
                    used.add(((ModelEntity) o).name());
                }
            }
        }
        if (!used.contains(base)) {
            return base;
        }
        int i = 1;
        while (used.contains(base + " " + i)) {
            i++;
        }
        return base + " " + i;
    }
}
