// Stand-in for the host program's com.zentaria.model.internal.Field (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.ArrayList;
import java.util.List;

/** A solver field: a dependent variable name and the shapes (shape-function sets) it is discretized with. */
public class Field extends ModelEntity {
    protected String field;
    protected String[] shapes = new String[0];

    public Field(Model model, String tag, String field) {
        super(model, tag);
        this.field = field;
    }

    public String field() {
        return field;
    }

    public String[] shape() {
        return shapes.clone();
    }

    public Field shape(String[] shapes) {
        this.shapes = shapes.clone();
        return this;
    }

    /** Marks the field as a control variable; nothing in this code reads it back, so it is not kept. */
    public Field setControlVariable(boolean controlVariable) {
        return this;
    }

    /** The shape entities of the field. */
    public List<Shape> getShapes() {
        List<Shape> r = new ArrayList<Shape>();
        for (String s : shapes) {
            Shape sh = model.shape(s);
            if (sh != null) {
                r.add(sh);
            }
        }
        return r;
    }
}
