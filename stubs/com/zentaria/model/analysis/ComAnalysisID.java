// Stand-in for the host program's com.zentaria.model.analysis.ComAnalysisID (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * The common analysis types.
 */
public enum ComAnalysisID implements AnalysisID {
    Stationary("Stationary", "Stationary", "stat", "stationary.png"),
    Transient("Transient", "Time Dependent", "time", "transient.png"),
    Frequency("Frequency", "Frequency Domain", "freq", "frequency.png"),
    Eigenfrequency("Eigenfrequency", "Eigenfrequency", "eig", "eigenfrequency.png"),
    Eigenvalue("Eigenvalue", "Eigenvalue", "eigv", "eigenvalue.png");

    private final Label label;

    ComAnalysisID(String id, String descr, String shortName, String icon) {
        this.label = new Label(id, descr, shortName, icon);
    }

    @Override
    public Label label() {
        return label;
    }

    @Override
    public boolean isSpecialCaseOf(String analysisId) {
        return id().equals(analysisId);
    }
}
