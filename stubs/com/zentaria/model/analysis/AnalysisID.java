// Stand-in for the host program's com.zentaria.model.analysis.AnalysisID (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * An analysis (study step) type. The common types are {@link ComAnalysisID}, special cases of them
 * {@link SpecialAnalysisID}.
 */
public interface AnalysisID {
    String id();

    String descr();

    String shortName();

    String getIcon();

    /** Whether this analysis is the analysis of the given id or a special case of it. */
    boolean isSpecialCaseOf(String analysisId);
}
