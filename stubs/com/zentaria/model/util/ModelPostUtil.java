// Stand-in for the host program's com.zentaria.model.util.ModelPostUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.internal.PropFeature;

public class ModelPostUtil {

    /** The expressions as the result feature shows them: each known full name as its shortest name in the feature's scope. */
    public static String[] getShortExpr(PropFeature feature, String[] exprs) {
        String[] shortExprs = new String[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            shortExprs[i] = feature.getModel().physics().getVarData().replaceWithShortNames(exprs[i], feature.scopeDot());
        return shortExprs;
    }
}
