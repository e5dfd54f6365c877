// Stand-in for the host program's com.zentaria.model.internal.Constr (the host is not part of this project).
package com.zentaria.model.internal;

/** A constraint entity of the solver for some shapes; its constraints are features. */
public class Constr extends ModelEntity {
    protected final String[] shapes;
    protected final ModelEntityList<ConstrFeature> features;

    public Constr(Model model, String tag, String[] shapes) {
        super(model, tag);
        this.shapes = shapes.clone();
        this.features = new ModelEntityList<ConstrFeature>(model, this, "feature", (list, t, args) -> new ConstrFeature(model, t));
    }

    public String[] shape() {
        return shapes.clone();
    }

    public ModelEntityList<ConstrFeature> feature() {
        return features;
    }
}
