// Stand-in for the host program's com.zentaria.model.operations.IOperationProvider (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeatureList;

/** Creates operations of the types it handles by tag. */
public interface IOperationProvider {
    IOperation create(OperationType type, String tag);

    String[] getAllowedSequenceOperations(OperationType type, PropFeatureList featureList);
}
