package com.zentaria.applapi;

import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.internal.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * A name builder that splits the collected selections so that they 
 * do not overlap. Overlapping parts are collected under the 
 * qualified property name.
 * 
 * */
public class SplitSelectionVariables extends ScopedNameBuilder {

   /**
    * Creates a name builder that splits the collected selections.
    * @param model
    *             the model wrapper
    * @param dim
    *             the dimension used when collecting the selections             
    * */
   public SplitSelectionVariables(final Appl2Model model, 
                                  final int dim) {
      super(model);
      dimension = dim;
   }

   /** 
    * Collects a list of value-selection pairs for 
    * the assigned property, with non-overlapping selections.
    * 
    * @param propName
    *                the property name
    * @param edim
    *                the value used to derive the selections; 
    *                if negative, the collected list is returned unchanged
    * @param varManager
    *                the variable manager
    * */   
   @Override
   public List<ValueSelection<String>>
          getValues(final String propName,
                            final int edim, 
                            final VariableManager varManager)  {
      
      // Always collects with the dimension given at construction. edim is used only to derive the
      // adjacent selections.
      final List<ValueSelection<String>> superSels = super.getValues(propName, 
                                                                             this.dimension, 
                                                                             varManager);
      final List<ValueSelection<String>> res = new ArrayList<>(superSels.size() + 2);
      final Selection[] newSel = new Selection[superSels.size()];
      Selection ignoredSel = null;
      for (int i = 0; i < superSels.size(); i++) {
         // A negative edim or any null selection returns the collected list unchanged, even after
         // earlier entries were processed. An empty collected list gives an empty result.
         if (edim < 0  || superSels.get(i).selection == null) return superSels;
         newSel[i] = SelectionUtils.adjacentSelection(superSels.get(i).selection, edim);
         // Each new selection is compared with all earlier ones, and every overlap is removed from
         // both and collected separately. Example: A = {1, 2} and B = {2, 3} become A = {1}, B =
         // {3}, with {2} collected.
         for (int j = 0; j < i; j++) {
            final Selection isec = newSel[i].intersection(newSel[j]);
            if (!isec.isEmpty()) {
               ignoredSel = isec.union(ignoredSel);
               newSel[i] = newSel[i].difference(isec);
               newSel[j] = newSel[j].difference(isec);
            }
         }
      }
      // Entries left empty after the split are dropped. The overlap is added last, under the
      // resolved property name.
      for (int i = 0; i < superSels.size(); i++)
         if (!newSel[i].isEmpty())
            res.add(new ValueSelection<String>(superSels.get(i).value, newSel[i]));
      if (ignoredSel != null)
         res.add(new ValueSelection<String>(resolve(propName), ignoredSel));

      return res;
   }

   private int dimension;
}
