package com.zentaria.applapi;

import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.model.internal.ModelEntityTag;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Map;

/**
 * A selection filter that selects domains that already have 
 * physics set up.
 * 
 * */
public class DomainSelectionFilter extends PhysicsSelectionFilter {
   
   // A filter for one operand of a domain type condition
   private class NestedDomainTypeFilter extends DomainSelectionFilter
   {
      /**
       * Used for one operand of a domain type condition. Nesting another condition is rejected, so
       * evaluating an operand never starts a further condition.
       */
      public NestedDomainTypeFilter(final Physics ph, 
                                    final PhysicsFeature feature,
                                    final String[] fieldIds, 
                                    final DomainType[] reqType)
      {
         super(ph, feature, fieldIds);
         for (final DomainType type : reqType)
            if (type.equals(DomainType.DOMAINTYPECONDITION))
               throw new RuntimeException("Nested domain type condition are not supported");
         // Replaces the domain types of the enclosing feature with the types of this operand.
         domainTypes = reqType;
      }

      @Override
      protected DomainType[] getDomainTypes() {
         return domainTypes;
      }

      @Override
      protected boolean isNestedCondition() {
         return true;
      }
      
      private DomainType[] domainTypes;
   }

   /**
    * Creates a filter that selects geometric entities that already 
    * have physics set up, using the field IDs of the physics
    * interface that the feature belongs to.
    * 
    * @param parent
    *             the parent physics of the feature
    * @param feature
    *             the feature for which the filter is defined
    * */
   public DomainSelectionFilter(final Physics parent,
                                final PhysicsFeature feature) {
      super(parent, feature);
      // The parent app has to be a MultiphysicsMode. If no sub-app matches the feature's mode ID,
      // fieldIDs stays null and findMatchingDomains falls back to the superclass.
      final BaseApplMode applMode = ((MultiphysicsMode) parent.getApp()).
        getSubAppByID(feature.getApplfeature().getApplModeID().getID());
      this.fieldIDs = applMode != null ? applMode.getFieldIDs() : null;
   }
   
   /**
    * Creates a filter that selects geometric entities that already 
    * have physics defined by a specific set of fields. 
    * 
    * @param parent
    *             the parent physics of the feature
    * @param feature
    *             the feature for which the filter is defined
    * @param fieldIDs
    *             an array of field IDs that define on which type of 
    *             existing physics definition the filtered geometric 
    *             entities are allowed to overlap
    * */
      public DomainSelectionFilter(final Physics parent,
                                   final PhysicsFeature feature,
                                   final String[] fieldIDs) {
         super(parent, feature);
         this.fieldIDs = fieldIDs;
      }
   /**
    * Finds an array of domain numbers out of a selection
    * that qualifies for the assigned dimension and domain type.
    * @param selDomains
    *             a set of request domain numbers
    * @return
    *             the matching domain numbers
    * */
   @Override
   public int[] findMatchingDomains(final Selection selDomains) {

      final int maxDim = getAllowedDomainEdim();
      final int selDim = SelectionUtils.selectionDim(selDomains);
      final DomainType[] domainTypes = getDomainTypes();
      final String[] fieldIDs = getFieldIDs();
      int[] out = (int[])null;
      
      // Resolve the domain type condition if available.
      if (domainTypes.length == 1 && domainTypes[0].equals(DomainType.DOMAINTYPECONDITION)) {
         // An entry with a null value holds the operator list and has to come before every operand
         // entry. Operands are combined in the map's iteration order.
         final Map<String[], DomainType[]> condition = 
           ((ApplFeatureBase) feature.getApplfeature()).
             getPairDomainTypes(feature);
         if (condition != null) {
            String [] lastOps = (String[])null;
            int [] activeSelection = (int[])null;
            // Simple scheme: the operators are applied from left to right
            // and all must be declared first and in sequence.
            String lastOp = "&&";
            int opNr = 0;
            for (final Map.Entry<String[], DomainType[]> entry 
                   : condition.entrySet()) {
               if (entry.getValue() == null && out != null)
                  throw new RuntimeException("Operations have to be declared first in a domain type condition");
               if (entry.getValue() == null) {
                  lastOps = entry.getKey();
                  // Covers all active domains and serves as the universe when an operand is
                  // negated.
                  activeSelection = new NestedDomainTypeFilter(physics, feature, 
                                                               new String[0], 
                                             new DomainType[]{DomainType.ACTIVE}).
                                            findMatchingDomains(selDomains);
                  continue;
               }
               final int[] sel = new NestedDomainTypeFilter(physics, feature, 
                                                            entry.getKey(), entry.getValue()).
                                          findMatchingDomains(selDomains); 
               int[] result = sel;
               // Operator list layout: [neg0, op1, neg1, op2, neg2, ...]. For example, {"", "||",
               // "!"} means A || !B. Once the list is used up, further operands reuse the last
               // operator without negation.
               if (lastOps != null && opNr < lastOps.length) {
                  // Operator and optional negation
                  if (opNr > 0)
                     lastOp = lastOps[opNr++];
                  if ("!".equals(lastOps[opNr++]))
                     result = ArrayUtils.difference(activeSelection, result);
               }
               // Operands are folded strictly from left to right with no precedence. The operator
               // starts as "&&", which gives an intersection.
               if (out == null)
                  out = result;
               else if ("||".equals(lastOp))
                  out = ArrayUtils.union(out, result);
               else
                  out = ArrayUtils.intersection(out, result);
            }
            // Returns null when the condition holds only the operator entry.
            return out;
           } else throw new RuntimeException("Domain type condition not defined by feature '"
                                             + feature.tag()+"'");
      }

      // If no field is specified, the usual method is sufficient.
      if (fieldIDs == null || fieldIDs.length == 0)
         return super.findMatchingDomains(selDomains);
      // Without a nested condition, with the selection in the selectable 
      // dimension and with field tags on the feature itself, 
      // the usual method is sufficient.
      if (!isNestedCondition() && 
          (maxDim == selDim && feature.getApplfeature().getFieldTags().length > 0))
         return super.findMatchingDomains(selDomains);

      Selection out0 = null;
      final PhysicsFeatureList phList =  feature.getApplmode().feature();
      try {
          // History recording is switched off while other features' selections are read, and
          // switched back on in the finally block even when this throws.
          feature.getModel().hist().disable();
          // Guard against recursive evaluation of the filter.
          if (evaluating && !isNestedCondition())
             throw new RuntimeException("Circular selection filter dependence");
          evaluating = true;
          out0 = SelectionUtils.emptyCopy(selDomains);
          for (final PhysicsFeature otherFeat : phList) 
          {
              // Inactive features are skipped only while this physics is active. Otherwise their
              // selections are still collected.
              if (!otherFeat.isActive() && physics.isActive())
                  continue;
              // A feature contributes only if it has field tags and sits on the same dimension as
              // the request.
              if (otherFeat.getEdim() != selDim ||
                      otherFeat.getApplfeature().getFieldTags().length <= 0)
                  continue;
              boolean found = true;
              final ModelEntityTag fieldTags = OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.FieldTag.name(), 
                      otherFeat.getApplfeature().getFieldTags());
              // A feature qualifies only if its tags match every requested field ID, not just one
              // of them.
              for (final String fieldID : fieldIDs) {
                  found &= fieldTags.match(OutwardNormalAssignOrZero.createModelEntityTag(ModelTags.FieldTag.name(), new String[]{fieldID}));
              }
              if (found)
                  out0 = out0.union(otherFeat.selection());
          }
      }
      finally {
          evaluating = false;
          feature.getModel().hist().enable();
      }
      // The collected union still passes through the superclass for the dimension and domain type
      // filtering.
      return super.findMatchingDomains(out0);
    }
   protected boolean isNestedCondition() { return false; }
   protected String[] getFieldIDs() {
      return fieldIDs; }

   private String[] fieldIDs;
   boolean evaluating;
}
