// Stand-in for the host program's com.zentaria.model.internal.CoeffFeature (the host is not part of this project).
package com.zentaria.model.internal;

/** One coefficient set of a coefficient entity, on a selection. */
public class CoeffFeature extends ModelEntity {

    public CoeffFeature(Model model, String tag) {
        super(model, tag);
    }
}
