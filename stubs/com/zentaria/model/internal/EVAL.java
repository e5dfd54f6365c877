// Stand-in for the host program's com.zentaria.model.internal.EVAL (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stages of building the model for a study step, in the order they run. */
public enum EVAL {
    INITIALIZE,
    SHAPE,
    WEAK,
    VARIABLES,
    FINALIZE;

    /** All stages in order. */
    public static final List<EVAL> VALUES = Collections.unmodifiableList(Arrays.asList(values()));
}
