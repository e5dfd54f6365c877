// Stand-in for the host program's com.zentaria.model.internal.DatasetFeature (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.operations.OperationType;

/** A dataset of the results. */
public class DatasetFeature extends PropFeature {

    public DatasetFeature(Model model, String tag, String operationID) {
        super(model, tag, operationID, OperationType.DATASET);
    }
}
