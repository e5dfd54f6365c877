// Stand-in for the host program's com.zentaria.model.internal.ModelTags (the host is not part of this project).
package com.zentaria.model.internal;

/** The names of the match tags model entities carry. */
public enum ModelTags {
    DomainType,
    Analysis,
    FieldTag,
    Overwrites,
    OverwrittenBy
}
