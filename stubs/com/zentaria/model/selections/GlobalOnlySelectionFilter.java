// Stand-in for the host program's com.zentaria.model.selections.GlobalOnlySelectionFilter (the host is not part of this project).
package com.zentaria.model.selections;

/** A filter for global (geometry-free) items: no entity of any dimension is allowed. */
public class GlobalOnlySelectionFilter implements ISelectionFilter {

    @Override
    public DomainStatusInfo getDomainStatus(int edim, boolean update) {
        return new DomainStatusInfo(0, DomainStatus.NOTAPPLICABLE);
    }

    @Override
    public boolean noDomainFiltering() {
        return true;
    }
}
