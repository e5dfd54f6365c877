// Stand-in for the host program's com.zentaria.model.internal.Coeff (the host is not part of this project).
package com.zentaria.model.internal;

/** A coefficient-form entity of the solver for some shapes, with its integration rules and coefficient sets. */
public class Coeff extends ModelEntity {
    protected final String[] shapes;
    protected String[] intRules = new String[0];
    protected final ModelEntityList<CoeffFeature> features;

    public Coeff(Model model, String tag, String[] shapes) {
        super(model, tag);
        this.shapes = shapes.clone();
        this.features = new ModelEntityList<CoeffFeature>(model, this, "feature", (list, t, args) -> new CoeffFeature(model, t));
    }

    public String[] shape() {
        return shapes.clone();
    }

    public String[] intRule() {
        return intRules.clone();
    }

    public Coeff intRule(String[] intRules) {
        this.intRules = intRules.clone();
        return this;
    }

    public ModelEntityList<CoeffFeature> feature() {
        return features;
    }
}
