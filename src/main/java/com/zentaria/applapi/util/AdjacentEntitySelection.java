package com.zentaria.applapi.util;

import com.zentaria.applapi.PhysicsSelectionFilter;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.classes.IndexSet;
import com.zentaria.util.methods.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selection of the entities adjacent to the selections of the listed physics features
 */
public class AdjacentEntitySelection extends PhysicsSelectionFilter {


        String[] featureIds;
        boolean invert;
        int sourceDim;
        int targetDim;
        
        /**
         * 
         * @param p Physics interface
         * @param feature reference feature (used for selection entity level implicitly)
         * @param featureIds a set of unique id's of physicsfeatures that select adjacent
         * @param invert toggle an adjacent entity on each occurrence, so entities shared by two selected entities drop out
         */
        public AdjacentEntitySelection(Physics p, PhysicsFeature feature,String[] featureIds, boolean invert) {
        	// Source is one level below the maximum space dimension and target is the maximum. The
        	// selected top-level entities are mapped to their adjacent entities one level down.
        	super(p,feature,p.getApp().getSDimMax()-1);
        	this.featureIds=featureIds;
        	this.invert=invert;
        	sourceDim=p.getApp().getSDimMax()-1;
        	targetDim=sourceDim+1;
        	
        }
        
        public AdjacentEntitySelection(Physics p, PhysicsFeature feature,String[] featureIds, boolean invert, int dim) {
        	super(p,feature,dim);
        	this.featureIds=featureIds;
        	this.invert=invert;
        	sourceDim=dim;
        	targetDim=sourceDim+1;
        	
        }
        
        public AdjacentEntitySelection(Physics p, PhysicsFeature feature,String[] featureIds, boolean invert,  int sourceDim, int targetDim) {
        	super(p,feature,sourceDim);
        	this.featureIds=featureIds;
        	this.invert=invert;
        	this.sourceDim=sourceDim;
        	this.targetDim=targetDim;
        	
        }
        
   

      //Return the valid entities that are adjacent to the selections of the listed features
        @Override
        public int[] findMatchingDomains(Selection sel) {
       

            Set<Integer> adjacentEntities = new HashSet<Integer>();
      
            GeomSequence g = null;
            int[][] adj=null;
            
            for (PhysicsFeature testFeature : (List<PhysicsFeature>) (List) physics.feature().getActiveList()) {

                if (StringUtil.contains(featureIds,testFeature.getApplfeatureID())) {
                	
                	Selection sel2 = testFeature.selection();
                	// Empty selections are skipped, so they never decide which geometry is used.
                	if (sel2.isEmpty())
                		continue;
                	// The geometry and adjacency table come from the first non-empty selection
                	// only. All listed features are assumed to share that geometry.
                	if (g==null) {
                		g=sel2.getModel().geom(sel2.geom());
                		adj = g.getAdj(targetDim,sourceDim);
                	}
                	int[] e = sel2.entities(targetDim);
                	for (int ent: e) {                        	
                        for (int entadj: adj[ent]) {
                        	// With invert on, membership toggles on each hit. An entity adjacent
                        	// to two selected entities is added and then removed; with three hits
                        	// it is kept again.
                        	if (invert &&adjacentEntities.contains(entadj)) {
                        		adjacentEntities.remove(entadj);
                        	}
                        	else {
                        		adjacentEntities.add(entadj);
                        	}
                        }
                       
                    }
                	
 
                }
           
            }
         
            
            IndexSet validIndices  = new IndexSet();            
         	// Adjacent entities are kept only if the base filter also allows them. When no listed
         	// feature has a selection, the result is empty.
         	int[] allValidDomains = super.findMatchingDomains(sel);
         
         	for (int id: allValidDomains) {
         		if (adjacentEntities.contains(id)) {
         			validIndices.add(id);
         		}
         	}
           
            return validIndices.toArray();
        }
    	



    }
