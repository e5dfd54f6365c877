// Stand-in for the host program's com.zentaria.model.analysis.AnalysisID (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * An analysis (study step) type. The common types are {@link ComAnalysisID}, special cases of them
 * {@link SpecialAnalysisID}.
 */
public interface AnalysisID {
    /** The names of an analysis type: its id, description, short name and icon file. */
    record Label(String id, String descr, String shortName, String icon) {
    }

    Label label();

    default String id() {
        return label().id();
    }

    default String descr() {
        return label().descr();
    }

    default String shortName() {
        return label().shortName();
    }

    default String getIcon() {
        return label().icon();
    }

    /** Whether this analysis is the analysis of the given id or a special case of it. */
    boolean isSpecialCaseOf(String analysisId);
}
