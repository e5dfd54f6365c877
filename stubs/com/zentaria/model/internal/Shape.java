// Stand-in for the host program's com.zentaria.model.internal.Shape (the host is not part of this project).
package com.zentaria.model.internal;

/** A shape of the solver: the shape-function sets of one field, on a frame, with slits. */
public class Shape extends ModelEntity {
    protected final ShapeFeatureList features;
    protected String frame;
    protected LocalSelection selection;
    protected LocalSelection slits;

    public Shape(Model model, String tag, String shapeName) {
        super(model, tag);
        this.features = new ShapeFeatureList(model, this);
    }

    public ShapeFeatureList feature() {
        return features;
    }

    /** The tag of the frame the shape lives in (the spatial frame of the first geometry unless set). */
    public String frame() {
        if (frame == null && model != null && model.geom().size() > 0) {
            return model.geom().get(0).getSpatialFrame().tag();
        }
        return frame;
    }

    /** Sets the value type of the shape; nothing in this code reads it back, so it is not kept. */
    public Shape valuetype(String valuetype) {
        return this;
    }

    /** Sets the time-derivative multiplier; nothing in this code reads it back, so it is not kept. */
    public Shape timeDerivativeMultiplier(String multiplier) {
        return this;
    }

    public LocalSelection selection() {
        return selection != null ? selection : (selection = ownSelection());
    }

    public LocalSelection slits() {
        return slits != null ? slits : (slits = ownSelection());
    }
}
