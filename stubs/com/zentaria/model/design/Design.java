// Stand-in for the host program's com.zentaria.model.design.Design (the host is not part of this project).
package com.zentaria.model.design;

import com.zentaria.model.internal.PropFeatureList;

/**
 * A loaded design (the content of an mphdev file): its name and its lists of physics features,
 * physics properties and physics interfaces.
 */
public class Design {

    private final String name;
    private final PropFeatureList physicsFeature;
    private final PropFeatureList physicsProperty;
    private final PropFeatureList physicsInterface;

    public Design(String name, PropFeatureList physicsFeature, PropFeatureList physicsProperty,
            PropFeatureList physicsInterface) {
        this.name = name;
        this.physicsFeature = physicsFeature;
        this.physicsProperty = physicsProperty;
        this.physicsInterface = physicsInterface;
    }

    public String name() {
        return name;
    }

    public PropFeatureList physicsFeature() {
        return physicsFeature;
    }

    public PropFeatureList physicsProperty() {
        return physicsProperty;
    }

    public PropFeatureList physicsInterface() {
        return physicsInterface;
    }
}
