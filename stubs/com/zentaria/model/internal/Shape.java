// Stand-in for the host program's com.zentaria.model.internal.Shape (the host is not part of this project).
package com.zentaria.model.internal;

/** A shape of the solver: the shape-function sets of one field, on a frame, with slits. */
public class Shape extends ModelEntity {
    protected final String shapeName;
    protected final ShapeFeatureList features;
    protected String frame;
    protected String valuetype = "complex";
    protected String timeDerivativeMultiplier;
    protected LocalSelection selection;
    protected LocalSelection slits;

    public Shape(Model model, String tag, String shapeName) {
        super(model, tag);
        this.shapeName = shapeName;
        this.features = new ShapeFeatureList(model, this);
    }

    public String getShapeName() {
        return shapeName;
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

    public Shape frame(String frame) {
        this.frame = frame;
        return this;
    }

    public String valuetype() {
        return valuetype;
    }

    public Shape valuetype(String valuetype) {
        this.valuetype = valuetype;
        return this;
    }

    public String timeDerivativeMultiplier() {
        return timeDerivativeMultiplier;
    }

    public Shape timeDerivativeMultiplier(String multiplier) {
        this.timeDerivativeMultiplier = multiplier;
        return this;
    }

    public LocalSelection selection() {
        return selection != null ? selection : (selection = ownSelection());
    }

    public LocalSelection slits() {
        return slits != null ? slits : (slits = ownSelection());
    }
}
