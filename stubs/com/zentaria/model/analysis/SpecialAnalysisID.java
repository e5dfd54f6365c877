// Stand-in for the host program's com.zentaria.model.analysis.SpecialAnalysisID (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * Special cases of the common analysis types.
 */
public enum SpecialAnalysisID implements AnalysisID {
    Frequencylinearized("Frequencylinearized", "Frequency Domain, Perturbation", "frlin", ComAnalysisID.Frequency),
    TimeDiscrete("TimeDiscrete", "Time Discrete", "tdisc", ComAnalysisID.Transient);

    private final String id;
    private final String descr;
    private final String shortName;
    private final AnalysisID parent;

    SpecialAnalysisID(String id, String descr, String shortName, AnalysisID parent) {
        this.id = id;
        this.descr = descr;
        this.shortName = shortName;
        this.parent = parent;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String descr() {
        return descr;
    }

    @Override
    public String shortName() {
        return shortName;
    }

    @Override
    public String getIcon() {
        return parent.getIcon();
    }

    @Override
    public boolean isSpecialCaseOf(String analysisId) {
        return id.equals(analysisId) || parent.isSpecialCaseOf(analysisId);
    }
}
