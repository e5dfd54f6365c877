// Stand-in for the host program's com.zentaria.model.operations.IOperation (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.PropertySet;

/** An operation behind a model node: it owns the node's property set. */
public interface IOperation {
    PropertySet getPropSet();

    String getDescription();

    void initialize(PropFeature propFeature);
}
