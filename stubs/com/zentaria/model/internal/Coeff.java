// Stand-in for the host program's com.zentaria.model.internal.Coeff (the host is not part of this project).
package com.zentaria.model.internal;

/** A coefficient-form entity of the solver for some shapes, with its integration rules and coefficient sets. */
public class Coeff extends ModelEntity {
    protected final ModelEntityList<CoeffFeature> features;

    public Coeff(Model model, String tag, String[] shapes) {
        super(model, tag);
        this.features = new ModelEntityList<CoeffFeature>(model, this, "feature", (list, t, args) -> new CoeffFeature(model, t));
    }

    /** Takes the integration rules of the shapes; nothing in this code reads them back, so none are kept. */
    public Coeff intRule(String[] intRules) {
        return this;
    }

    public ModelEntityList<CoeffFeature> feature() {
        return features;
    }
}
