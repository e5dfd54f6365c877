// Stand-in for the host program's com.zentaria.model.internal.Cpl (the host is not part of this project).
package com.zentaria.model.internal;

/** A coupling operator of the model (integration, extrusion, average...) of a type on a geometry. */
public class Cpl extends PropFeature {
    protected final String geomTag;

    public Cpl(Model model, String tag, String type, String geomTag) {
        super(model, tag, type, null);
        this.geomTag = geomTag;
    }

    /** Made on first use: on the coupling's geometry. */
    @Override
    protected LocalSelection newSelection() {
        LocalSelection s = new LocalSelection(model);
        if (geomTag != null && model.geom().hasTag(geomTag)) {
            s.geom(geomTag);
        }
        return s;
    }
}
