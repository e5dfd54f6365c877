// Stand-in for the host program's com.zentaria.model.applapi.SimpleSelection (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Selection;

/**
 * A free-standing selection, not attached to any feature: global (no geometry), the whole geometry,
 * or entities of one dimension of a geometry.
 */
public class SimpleSelection extends Selection {

    /** A global selection. */
    public SimpleSelection(Model model) {
        super(model);
    }

    /** A selection of the whole geometry. */
    public SimpleSelection(Model model, String geomTag) {
        super(model, geomTag);
    }

    /** A copy of another selection (geometry, dimensions and entities). */
    public SimpleSelection(Selection other) {
        super(other);
    }

    /** An (initially empty) selection of entities of the given dimension of the geometry. */
    public SimpleSelection(Model model, String geomTag, int dim) {
        super(model, geomTag, dim);
    }
}
