package com.zentaria.applapi.util;

import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.methods.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to encapsulate a filter set and other constraints provided by a selection filter interface
 * @see ISelectionFilter
 */
public class FilteredDomainSelection extends PhysicsSelectionFilter {


        ISelectionFilter filter;
        String[] featureIds;
        
        /**
         * 
         * @param p Physics interface
         * @param feature reference feature (used for selection entity level)
         * @param filter filter providing the domain status
         * @param featureIds ids of the physics features whose domains are already taken
         */
        public FilteredDomainSelection(Physics p, PhysicsFeature feature, ISelectionFilter filter, String[] featureIds) {
        	// Domains are matched at the reference feature's entity level.
        	super(p, feature, feature.getEdim());
        	this.filter=filter;
        	this.featureIds=featureIds;
        }

   

      //Returns the domains valid for the filter that no listed feature uses yet
        @Override
        public int[] findMatchingDomains(Selection sel) {
        	PhysicsFeatureList pfl = physics.feature();
        	Set<Integer> alreadyUsedDomains = new HashSet<Integer>();
            IndexSet validIndices  = new IndexSet();            

            //First find out what domains are already taken
            for (int featureInd=0; featureInd<pfl.getActiveList().size();featureInd++) {
               
            	PhysicsFeature testFeature = (PhysicsFeature)pfl.getActiveList().get(featureInd);            	
                // Only features at the same entity level are counted. Entity numbers at other
                // levels index different entities.
                if (StringUtil.contains(featureIds,testFeature.getApplfeatureID())&& testFeature.getEdim()==this.getAllowedDomainEdim()) {
                	Selection sel2 = testFeature.selection();
                	int[] entities = sel2.entities(getAllowedDomainEdim());
                	for (int ent: entities) {
                		alreadyUsedDomains.add(ent);
                	}
                              
                }
               
            }
         

            int entInd=0;
            // entInd advances for every status, valid or not, so it stays equal to the status
            // position. That position is used as the entity number, which assumes the statuses are
            // ordered by entity from 0.
            for (ISelectionFilter.DomainStatus status: filter.getDomainStatus(this.getAllowedDomainEdim(), false).getStatus()) {
            	if (status.isValid()) {
            		if (!alreadyUsedDomains.contains(entInd)) {
            			validIndices.add(entInd);
            		}
            	}	
            	entInd++;
            }
           
            return validIndices.toArray();
        }
    	


        /**
         * Listed features are already handled through featureIds, so no feature overrides this
         * selection.
         */
        @Override
        protected boolean overridesFeature(int testFeatureInd, PhysicsFeature testFeature) {        
            return false;
        }



		/**
		 * The domains are returned as they are, without restriction to a container.
		 */
		@Override
		protected int[] restrictToContainer(int testFeatureInd,
				int[] matchingDomains) {
			return matchingDomains;
		}

    }
