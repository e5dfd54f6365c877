// Stand-in for the host program's com.zentaria.model.analysis.SolverType (the host is not part of this project).
package com.zentaria.model.analysis;

/**
 * The kind of solver a study step uses.
 */
public enum SolverType {
    Stationary,
    Transient
}
