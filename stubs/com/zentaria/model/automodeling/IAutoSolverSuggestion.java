// Stand-in for the host program's com.zentaria.model.automodeling.IAutoSolverSuggestion (the host is not part of this project).
package com.zentaria.model.automodeling;

public interface IAutoSolverSuggestion {
}
