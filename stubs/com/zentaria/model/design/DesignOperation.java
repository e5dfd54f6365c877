// Stand-in for the host program's com.zentaria.model.design.DesignOperation (the host is not part of this project).
package com.zentaria.model.design;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.IDesignOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativeutil.properties.PropertySet;

/** The operation behind a node of a design: the node's identifier is its "identifier" setting. */
public class DesignOperation implements IDesignOperation {
    private final String id;

    public DesignOperation(String id) {
        this.id = id;
    }

    public String getIdentifier(PropFeature feature) {
        return feature.getString("identifier");
    }

    public PropertySet getPropSet() {
        return null;
    }

    public String getDescription() {
        return id;
    }

    public void initialize(PropFeature propFeature) {
    }

    /** Makes the operations of the physics feature, property and interface nodes of a design (by operation id). */
    public static class Provider implements IOperationProvider {
        public IOperation create(OperationType type, String tag) {
            if (type != OperationType.DESIGN) {
                return null;
            }
            return "PhysicsFeature".equals(tag) || "PhysicsProperty".equals(tag) || "PhysicsInterface".equals(tag)
                    ? new DesignOperation(tag) : null;
        }

        public String[] getAllowedSequenceOperations(OperationType type, PropFeatureList featureList) {
            return new String[0];
        }
    }
}
