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

    private final String id;
    private final String descr;
    private final String shortName;
    private final String icon;

    ComAnalysisID(String id, String descr, String shortName, String icon) {
        this.id = id;
        this.descr = descr;
        this.shortName = shortName;
        this.icon = icon;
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
        return icon;
    }

    @Override
    public boolean isSpecialCaseOf(String analysisId) {
        return id.equals(analysisId);
    }
}
