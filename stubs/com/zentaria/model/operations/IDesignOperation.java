// Stand-in for the host program's com.zentaria.model.operations.IDesignOperation (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeature;

/** An operation behind a design node, identified per node. */
public interface IDesignOperation extends IOperation {
    String getIdentifier(PropFeature feature);
}
