// Stand-in for the host program's com.zentaria.model.operations.OperationType (the host is not part of this project).
package com.zentaria.model.operations;

/** The kinds of operations the host creates through operation providers. */
public enum OperationType {
    COORDSYS,
    ANALYSIS,
    DESIGN,
    RESULT,
    DATASET
}
