// Stand-in for the host program's com.zentaria.model.selections.ISelectionFilter (the host is not part of this project).
package com.zentaria.model.selections;

import com.zentaria.model.internal.physics.PhysicsFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ISelectionFilter {

    DomainStatusInfo getDomainStatus(int edim, boolean update);

    boolean noDomainFiltering();

    /** The status of one geometric entity under a selection filter. */
    enum DomainStatus {
        VALID(true, true),
        NOTAPPLICABLE(false, false),
        SHADOWED(false, true),
        PMLDOMAIN(true, true),
        LICENSEERROR_PMLDOMAIN(false, false),
        NOTAPPLICABLE_PMLDOMAIN(false, false),
        IEDOMAIN(true, true),
        LICENSEERROR_IEDOMAIN(false, false),
        NOTAPPLICABLE_IEDOMAIN(false, false),
        SCALINGDOMAIN(true, true),
        LICENSEERROR_SCALINGDOMAIN(false, false),
        NOTAPPLICABLE_SCALINGDOMAIN(false, false);

        private final boolean valid;
        private final boolean addable;

        DomainStatus(boolean valid, boolean addable) {
            this.valid = valid;
            this.addable = addable;
        }

        /** The entity can carry the feature. */
        public boolean isValid() {
            return valid;
        }

        /** The entity may be added to the selection (valid or shadowed by another feature). */
        public boolean isAddable() {
            return addable;
        }
    }

    /** The status per entity (indexed by the 1-based entity tag; slot 0 is unused) and the features related to them. */
    class DomainStatusInfo {
        private final DomainStatus[] status;
        private final List<PhysicsFeature> overrides = new ArrayList<PhysicsFeature>();
        private final List<PhysicsFeature> overriddenBy = new ArrayList<PhysicsFeature>();
        private final List<PhysicsFeature> contributeWith = new ArrayList<PhysicsFeature>();

        public DomainStatusInfo(int nEntities, DomainStatus initial) {
            this.status = new DomainStatus[nEntities + 1];
            Arrays.fill(this.status, initial);
            this.status[0] = DomainStatus.NOTAPPLICABLE;
        }

        public DomainStatus[] getStatus() {
            return status;
        }

        public void setStatus(int tag, DomainStatus s) {
            status[tag] = s;
        }

        public void addOverrides(PhysicsFeature feature) {
            if (!overrides.contains(feature))
                overrides.add(feature);
        }

        public void addOverriddenBy(PhysicsFeature feature) {
            if (!overriddenBy.contains(feature))
                overriddenBy.add(feature);
        }

        public void addContributeWith(PhysicsFeature feature) {
            if (!contributeWith.contains(feature))
                contributeWith.add(feature);
        }
    }
}
