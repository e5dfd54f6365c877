// Stand-in for the host program's com.zentaria.model.simulation.components.SimClass (the host is not part of this project).
package com.zentaria.model.simulation.components;

/** A named class of the component repository. */
public class SimClass {
}
