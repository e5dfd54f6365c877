/*
 * Domain selection filter whose allowed entity dimension and domain types are fixed when it is
 * built; the short constructor takes the dimension from the feature and passes null types, so
 * getDomainTypes falls back to the inherited list.
 */
package com.zentaria.applapi;

import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class DomainFeature extends DomainSelectionFilter {
   private DomainType[] domainTypes;
   private int edim;

   public DomainFeature(Physics am, PhysicsFeature fea, String[] fieldTags) {
      this(am, fea, fieldTags, fea.getEdim(), (DomainType[])null);
   }

   public DomainFeature(Physics am, PhysicsFeature fea, String[] fieldTags, int edim, DomainType[] dt) {
      super(am, fea, fieldTags);
      this.domainTypes = dt;
      this.edim = edim;
   }

   @Override
   protected int getAllowedDomainEdim() {
      return this.edim;
   }

   @Override
   protected DomainType[] getDomainTypes() {
      return this.domainTypes != null ? this.domainTypes : super.getDomainTypes();
   }
}
