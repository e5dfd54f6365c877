// Stand-in for the host program's com.zentaria.model.analysis.EquationForm (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * The equation form setting of a physics interface: automatic (from the study step) or a fixed analysis.
 */
public enum EquationForm {
    Automatic("Automatic");

    private final String id;

    EquationForm(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
