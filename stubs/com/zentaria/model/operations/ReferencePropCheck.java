// Stand-in for the host program's com.zentaria.model.operations.ReferencePropCheck (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.PropCheck;

/** A check whose allowed values are references to model entities, computed when asked. */
public abstract class ReferencePropCheck extends PropCheck {
    @Override
    public abstract String[] getAllowedValues();
}
