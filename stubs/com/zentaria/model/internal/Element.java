// Stand-in for the host program's com.zentaria.model.internal.Element (the host is not part of this project).
package com.zentaria.model.internal;

/**
 * A solver element of a given type: a data tree of named fields (set by name; read back with field(name)) and its
 * named parts per geometry dimension (geomdim) and sources (src), each with a selection.
 */
public class Element extends ElemFeature {
    protected final String elemType;
    protected final ModelEntityList<ElemFeature> geomdim;
    protected final ModelEntityList<ElemFeature> src;

    public Element(Model model, String tag, String elemType) {
        super(model, tag, "record", null);
        this.elemType = elemType;
        this.geomdim = new ModelEntityList<ElemFeature>(model, this, "geomdim", (list, t, args) -> new ElemFeature(model, t, "record", null));
        this.src = new ModelEntityList<ElemFeature>(model, this, "src", (list, t, args) -> new ElemFeature(model, t, "record", null));
    }

    public String getElemType() {
        return elemType;
    }

    public ModelEntityList<ElemFeature> geomdim() {
        return geomdim;
    }

    public ModelEntityList<ElemFeature> src() {
        return src;
    }
}
