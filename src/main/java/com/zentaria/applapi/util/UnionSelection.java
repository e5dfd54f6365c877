/*
 * Merges the domain lists of several filters. Physics and feature come from the first filter, so
 * the constructor needs a non-null array with at least one element.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.model.internal.Selection;
import com.zentaria.util.methods.ArrayUtils;

/**
 * Selection of the domains matched by any of the given filters.
 */
public class UnionSelection extends PhysicsSelectionFilter {
	  PhysicsSelectionFilter[] filters;
	    
	    public UnionSelection(PhysicsSelectionFilter[] filters) {
	    	super(filters[0].getPhysics(), filters[0].getFeature());
	    	this.filters=filters;
	    }

      //Return the domains matched by any of the filters
        @Override
        public int[] findMatchingDomains(Selection sel) {
          
            	// This fallback to the superclass's matching is reached only when the field is
            	// later null or empty.
            	if (this.filters== null || this.filters.length==0)
            		return super.findMatchingDomains(sel);
            	int[] validIndices = filters[0].findMatchingDomains(sel);
            	
            	if (this.filters.length==1)
            		return validIndices;
            	// Folds pairwise: {1,2} and {2,5} give a list holding 1, 2 and 5. Every filter
            	// sees the same selection.
            	for (int filterInd = 1; filterInd < this.filters.length; filterInd++) {
            		validIndices = ArrayUtils.union (validIndices,
            				filters[filterInd].findMatchingDomains(sel));
            	}
      
			return validIndices;
        }

 }
