// Stand-in for the host program's com.zentaria.model.util.SelectionModelUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.internal.Selection;

public class SelectionModelUtil {

    /** Makes 'to' select what 'from' selects: the same geometry, dimensions and entities. */
    public static void copySelection(Selection from, Selection to) {
        if (from.isGlobal()) {
            to.global();
            return;
        }
        int[] dims = from.dimension();
        to.geom(from.geom(), dims);
        for (int dim : dims)
            to.set(dim, from.entities(dim));
    }
}
