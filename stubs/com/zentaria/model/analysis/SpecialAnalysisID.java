// Stand-in for the host program's com.zentaria.model.analysis.SpecialAnalysisID (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * Special cases of the common analysis types.
 */
public enum SpecialAnalysisID implements AnalysisID {
    Frequencylinearized("Frequencylinearized", "Frequency Domain, Perturbation", "frlin", ComAnalysisID.Frequency),
    TimeDiscrete("TimeDiscrete", "Time Discrete", "tdisc", ComAnalysisID.Transient);

    private final Label label;
    private final AnalysisID parent;

    SpecialAnalysisID(String id, String descr, String shortName, AnalysisID parent) {
        this.label = new Label(id, descr, shortName, parent.getIcon());
        this.parent = parent;
    }

    @Override
    public Label label() {
        return label;
    }

    @Override
    public boolean isSpecialCaseOf(String analysisId) {
        return id().equals(analysisId) || parent.isSpecialCaseOf(analysisId);
    }
}
