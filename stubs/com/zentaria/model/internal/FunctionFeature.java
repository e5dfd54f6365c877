// Stand-in for the host program's com.zentaria.model.internal.FunctionFeature (the host is not part of this project).
package com.zentaria.model.internal;

/** A function of the model (interpolation table, analytic function...). */
public class FunctionFeature extends PropFeature {

    public FunctionFeature(Model model, String tag, String type) {
        super(model, tag, type, null);
    }
}
