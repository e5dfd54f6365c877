// Stand-in for the host program's com.zentaria.model.selections.GeometrySelectionFilter (the host is not part of this project).
package com.zentaria.model.selections;

import com.zentaria.model.internal.GeomSequence;

/** Allows every entity of the allowed entity dimensions of a geometry. */
public class GeometrySelectionFilter implements ISelectionFilter {
    private final GeomSequence geom;
    private final int[] allowedEDims;

    public GeometrySelectionFilter(GeomSequence geom, int[] allowedEDims) {
        this.geom = geom;
        this.allowedEDims = allowedEDims;
    }

    public int[] getAllowedEDims() {
        return allowedEDims;
    }

    @Override
    public DomainStatusInfo getDomainStatus(int edim, boolean update) {
        boolean allowed = false;
        for (int d : allowedEDims)
            allowed |= d == edim;
        return new DomainStatusInfo(geom.getNEntities()[edim], allowed ? DomainStatus.VALID : DomainStatus.NOTAPPLICABLE);
    }

    @Override
    public boolean noDomainFiltering() {
        return true;
    }
}
