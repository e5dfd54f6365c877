// Stand-in for the host program's com.zentaria.model.simulation.components.InstContext (the host is not part of this project).
package com.zentaria.model.simulation.components;

/** Where a component instance lives: its repository, its parent component and its name prefix. */
public class InstContext {

    public InstContext(Repository repository, Component parent, String prefix) {
    }
}
