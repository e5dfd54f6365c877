// Stand-in for the host program's com.zentaria.model.util.ModelPostUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.internal.PropFeature;

public class ModelPostUtil {

    /** The expressions as the result feature shows them; this stand-in keeps them as given. */
    public static String[] getShortExpr(PropFeature feature, String[] exprs) {
        return exprs.clone();
    }
}
