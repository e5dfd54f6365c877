// Stand-in for the host program's com.zentaria.model.internal.IntRule (the host is not part of this project).
package com.zentaria.model.internal;

/** An integration rule of the solver: its orders (features) on a frame. */
public class IntRule extends ModelEntity {
    protected final String ruleName;
    protected boolean noJac = false;
    protected final ModelEntityList<IntRuleFeature> features;

    public IntRule(Model model, String tag, String ruleName) {
        super(model, tag);
        this.ruleName = ruleName;
        this.features = new ModelEntityList<IntRuleFeature>(model, this, "feature", (list, t, args) -> new IntRuleFeature(model, t));
    }

    public String getRuleName() {
        return ruleName;
    }

    public ModelEntityList<IntRuleFeature> feature() {
        return features;
    }

    public boolean isNoJac() {
        return noJac;
    }

    public void setNoJac(boolean noJac) {
        this.noJac = noJac;
    }
}
