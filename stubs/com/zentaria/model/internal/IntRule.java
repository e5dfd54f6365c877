// Stand-in for the host program's com.zentaria.model.internal.IntRule (the host is not part of this project).
package com.zentaria.model.internal;

/** An integration rule of the solver: its orders (features) on a frame. */
public class IntRule extends ModelEntity {
    protected final ModelEntityList<IntRuleFeature> features;

    public IntRule(Model model, String tag, String ruleName) {
        super(model, tag);
        this.features = new ModelEntityList<IntRuleFeature>(model, this, "feature", (list, t, args) -> new IntRuleFeature(model, t));
    }

    public ModelEntityList<IntRuleFeature> feature() {
        return features;
    }

    /** Sets whether the rule leaves out the Jacobian; nothing in this code reads it back, so it is not kept. */
    public void setNoJac(boolean noJac) {
    }
}
