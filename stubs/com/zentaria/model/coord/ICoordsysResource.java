// Stand-in for the host program's com.zentaria.model.coord.ICoordsysResource (the host is not part of this project).
package com.zentaria.model.coord;

/** A named setting of a coordinate system. */
public interface ICoordsysResource {
    String getName();

    String getDescription();
}
