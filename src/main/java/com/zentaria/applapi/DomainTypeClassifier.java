package com.zentaria.applapi;

import com.zentaria.model.internal.GeomInfo;
import com.zentaria.model.internal.GeomInfoBase;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.Selection;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class builds, per geometry level, a set of rules linking each domain type to the type it derives from. The rules can be
 * queried (read only mode), or the classify methods can be used to compute the type of each entity of a selection.
 * </p>
 */

public class DomainTypeClassifier
{
    /**
     * The rules of each level (stored at index level + 1), keyed by the domain type they introduce
     */
    private ArrayList<HashMap<DomainType, DomainLink>> rulesByLevel;
	/**
	 * allTypes[index] contains all domain types deriving from GEOMETRY at that level
	 */
	private DomainType[][] allTypes;
	/**
	 * leafTypes[index] contains the types of allTypes[index] from which no other type derives
	 */
	private DomainType[][] leafTypes;
	/**
	 * requiredTypes[index] contains the types of leafTypes[index] whose rule is not bidirectional
	 */
	private DomainType[][] requiredTypes;
	/**
	 * pairAllTypes[index] contains all domain types deriving from PAIR at that level
	 */
	private DomainType[][] pairAllTypes;

	private DomainType[][] pairLeafTypes;
    
    private Map<Selection, DomainType[][]> selectionCache;
    private ModelEntity cachedEntity;
    
    
    /**
     * Constructor. Computes the set of rules.
     * @param longestPath the highest level for which rules are built
     * @param baseOffset the level receiving the custom rules; pair rules are added to the levels below it
     * @param doAxisym true if symmetry axis rules are to be added
     */
    public DomainTypeClassifier(int longestPath, int baseOffset, boolean doAxisym)
    {
        // Compute the set of rules for each level required by the classifier
        rulesByLevel = new ArrayList<HashMap<DomainType, DomainLink>>(longestPath + 2);
		// Levels run from -1 to longestPath and are stored at index level + 1. Each level's map
		// must be added before buildLevel, because addRule looks it up by that index.
		allTypes = new DomainType[longestPath+2][];
        for (int i = -1; i <= longestPath; i++) {
            // Initialize the set of rules for this level
            rulesByLevel.add(new HashMap<DomainType, DomainLink>());
            // Add the different rules depending on the level (boundary, interior, etc)
            buildLevel(longestPath, baseOffset, doAxisym, i);
        }
    
        // Cache all domain types in each level
        buildTypeTables();
    }
    
    /**
     * Build rules for the given level and its sublevels
     * @param longestPath the highest level for which rules are built
     * @param level the level to build
     */
    private void buildLevel(int longestPath, int baseOffset, boolean doAxisym, int level)
    {
        //
        // Add the rules for this level
        //
        // These rules are "common" to all classifiers
        addBaseRules(baseOffset, level);
        // baseOffset is tested first, so if it equals longestPath - 1 or -1, the custom rules
        // replace the boundary or lowest rules at that level. Exactly one of the four hooks runs
        // per level.
        if (level == baseOffset) {
            // The base level: call the subclass specific code
            addCustomRules(longestPath, baseOffset, level);
        } else if (level == longestPath - 1) {
            // The boundary level: call the subclass specific code
            addBoundaryRules(longestPath, baseOffset, doAxisym, level);
        } else if (level == -1) {
            // The lowest level: call the subclass specific code
            addLowestRules(longestPath, baseOffset, level);
        } else {
            // All other levels
            addInteriorRules(longestPath, baseOffset, doAxisym, level);
        }
        
        // Call the subclass-specific code for the sublevels
        if (level < baseOffset && level >= 0) {
            // Sublevels are built for the same range that receives the pair rules, 0 <= level <
            // baseOffset.
            buildSubLevels(longestPath, baseOffset, level);
        }
    }

    /**
     * Adds all the rules common to all classifiers
     */
    private void addBaseRules(int baseOffset, int level)
    {
        // => DEFAULT
        addRule(level, new DomainLink(DomainType.DEFAULT, DomainType.NULL));
        
        // => INACTIVE
        addRule(level, new DomainLink(DomainType.INACTIVE, DomainType.DEFAULT));

        // => ACTIVE
        addRule(level, new DomainLink(DomainType.ACTIVE, DomainType.DEFAULT));
        // Order matters: addRule links a type under its destination only if the destination rule
        // already exists at that level. DEFAULT must precede ACTIVE, ACTIVE must precede GEOMETRY,
        // and so on; otherwise the type is never reached by collectTypes.
        addRule(level, new DomainLink(DomainType.GEOMETRY, DomainType.ACTIVE));
        addRule(level, new DomainLink(DomainType.DOMAINTYPECONDITION, DomainType.GEOMETRY));
        
        if (level < baseOffset && level >= 0) {
            // PAIR types exist only below the base level. Levels without a PAIR rule get empty
            // pair tables in buildTypeTables.
            addRule(level, new DomainLink(DomainType.PAIR, DomainType.DEFAULT));
            addRule(level, new DomainLink(DomainType.IDENTITYPAIR, DomainType.PAIR));
            addRule(level, new DomainLink(DomainType.CONTACTPAIR, DomainType.PAIR));
        }
    }
    
    /**
     * This method is called during the generation of the rules for the level baseOffset. By default, this method does nothing, it is provided as a
     * <em>hook</em> that classes deriving from DomainTypeClassifier can replace.
     */
    protected void addCustomRules(int longestPath, int baseOffset, int level)
    {
    }
    
    /**
     * Adds the rules of the boundary level ("Interior" and "Exterior"). Derived classes can use this method to register new rules.
     * @param longestPath the highest level for which rules are built
     * @param level the level to build
     */
    protected void addBoundaryRules(int longestPath, int baseOffset, boolean doAxisym, int level)
    {
        // => INTERIOR and EXTERIOR
        if (doAxisym) {
            // GEOMETRY is already present from addBaseRules, so these types are linked under it.
            addRule(level, new DomainLink(DomainType.SYMMETRYAXIS, DomainType.GEOMETRY));
        }
        addRule(level, new DomainLink(DomainType.EXTERIOR, DomainType.GEOMETRY));
        addRule(level, new DomainLink(DomainType.INTERIOR, DomainType.GEOMETRY));
        
        // => EXTGEOM
        addRule(level, new DomainLink(DomainType.EXTGEOM, DomainType.EXTERIOR));
		
		// => MASTER/SLAVE
		addRule(level, new DomainLink(DomainType.MASTERSLAVE, DomainType.EXTERIOR, true));
    }
    
    /**
     * Adds the rules of the "Interior" level. Derived classes can use this method to register new rules.
     * @param longestPath the highest level for which rules are built
     * @param level the level to build
     */
    protected void addInteriorRules(int longestPath, int baseOffset, boolean doAxisym, int level)
    {
        // => SYMMETRYAXIS
        if (doAxisym) {
            addRule(level, new DomainLink(DomainType.SYMMETRYAXIS, DomainType.GEOMETRY));
        }
        addRule(level, new DomainLink(DomainType.GEOM, DomainType.GEOMETRY));
        addRule(level, new DomainLink(DomainType.MASTERSLAVE, DomainType.GEOMETRY, true));
    }
    
    /**
     * Adds the rules of the lowest level. Derived classes can use this method to register new rules.
     * @param longestPath the highest level for which rules are built
     * @param level the level to build
     */
    protected void addLowestRules(int longestPath, int baseOffset, int level)
    {
    }
    
    /**
     * Adds the rules of the sublevels. Derived classes can use this method to register new rules.
     * @param longestPath the highest level for which rules are built
     * @param level the level to build
     */
    protected void buildSubLevels(int longestPath, int baseOffset, int level)
    {
    }
    
    /**
     * Adds the given rule to the set of rules associated to the given level
     */
    protected final void addRule(int level, DomainLink rule)
    {
        // A rule with the same source replaces the previous one at this level. The new source is
        // registered under its destination, never the other way round, so later rules cannot
        // attach to earlier ones retroactively.
        rulesByLevel.get(level + 1).put(rule.getSource(), rule);
        DomainLink destinationRule = rulesByLevel.get(level + 1).get(rule.getDestination());
        if (destinationRule != null) {
            destinationRule.addExtraType(rule.getSource());
        }
    }

	/**
	 * Build effective type tables
	 */
	private void buildTypeTables() 
	{
		// These tables replace the array allocated in the constructor, one slot per stored level
		// (index level + 1).
		allTypes = new DomainType[rulesByLevel.size()][];
		leafTypes = new DomainType[rulesByLevel.size()][];
		requiredTypes = new DomainType[rulesByLevel.size()][];
		pairAllTypes = new DomainType[rulesByLevel.size()][];
		pairLeafTypes = new DomainType[rulesByLevel.size()][];

		for (int level = 0; level<rulesByLevel.size(); level++) {
			TypeCollector collector;
			collector = new SolidTypeCollector();
			// GEOMETRY is added at every level by addBaseRules, so the walk always has a root. The
			// tables hold GEOMETRY and everything below it, but not DEFAULT, ACTIVE or INACTIVE.
			collectTypes(rulesByLevel.get(level), rulesByLevel.get(level).get(DomainType.GEOMETRY), collector);
			collector.finish(level);

			// Collect pairtypes
			DomainLink pairLink = rulesByLevel.get(level).get(DomainType.PAIR);
			// PAIR exists only for levels 0 to baseOffset - 1. Elsewhere the pair tables are
			// empty, never null.
			if (pairLink != null) {
				collector = new PairTypeCollector();
				collectTypes(rulesByLevel.get(level), pairLink, collector);
				collector.finish(level);
			} else {
				pairAllTypes[level] = new DomainType[0];
				pairLeafTypes[level] = new DomainType[0];
			}
		}	
	}

    /**
     * This helper method passes the given link and all links deriving from it to the collector
     */
    private void collectTypes(HashMap<DomainType, DomainLink> rules, DomainLink link, TypeCollector collector) 
    {
        collector.accept(link);
        
        DomainType[] extraTypes = link.getExtraTypes();
        for (int i = 0; i < extraTypes.length; i++) {
            // The walk has no visited set, so the derivation links must form a tree. Every extra
            // type was registered while its own rule was put, so the lookup finds a rule.
            collectTypes(rules, rules.get(extraTypes[i]), collector);            
        }	            
    }

    /**
     * This helper class collects solid domain types
     */
    private class SolidTypeCollector extends TypeCollector 
    {
		private ArrayList<DomainType> allList = new ArrayList<DomainType>();
		private ArrayList<DomainType> leafList = new ArrayList<DomainType>();	
		private ArrayList<DomainType> requiredList = new ArrayList<DomainType>();
		
		@Override
		public void accept(DomainLink link) {
			DomainType type = link.getSource();
			allList.add(type);
			// A leaf is a type from which no other type derives. Required types are the leaves
			// that are not bidirectional.
			if (link.getExtraTypes().length == 0) {
				leafList.add(type);
			    if (!link.isBidirectional()) {
			    	requiredList.add(type);
			    }
			}		
		}

		@Override
		public void finish(int level) {
			allTypes[level] = allList.toArray(new DomainType[allList.size()]);
			leafTypes[level] = leafList.toArray(new DomainType[leafList.size()]);
			requiredTypes[level] = requiredList.toArray(new DomainType[requiredList.size()]);
		}		
	}
    
    /**
     * This helper class collects pair domain types
     */
    private class PairTypeCollector extends TypeCollector 
    {
        private ArrayList<DomainType> allList = new ArrayList<DomainType>();
        private ArrayList<DomainType> leafList = new ArrayList<DomainType>();	
        
        @Override
        public void accept(DomainLink link) {
            DomainType type = link.getSource();
            allList.add(type);
            if (link.getExtraTypes().length == 0) {
                leafList.add(type);
            }		
        }

        @Override
        public void finish(int level) {
            pairAllTypes[level] = allList.toArray(new DomainType[allList.size()]);
            pairLeafTypes[level] = leafList.toArray(new DomainType[leafList.size()]);
        }		
    }
    
	/**
	 * Inner, non-static class: the collectors write straight into the outer tables in finish.
	 */
	private abstract class TypeCollector
	{
		public abstract void accept(DomainLink link);
		public abstract void finish(int level); 
	}

    //                    Classification of the type of entities belonging to different level of the geometry
    // ==================================================================================================================================
    
    public void attach(ModelEntity cad)
    {
        // Only the first attach creates a cache. A later attach with another entity keeps the
        // cache of the first one.
        if (selectionCache == null) {
            cachedEntity = cad;
            // Create a cache for selections
            selectionCache = new HashMap<Selection, DomainType[][]>();
        }
    }
    
    public void detach(ModelEntity cad)
    {
        // Detaching any entity other than the cached one leaves the cache in place.
        if (cad == cachedEntity) {
            cachedEntity = null;
            selectionCache = null;
        }
    }
    
    /**
     * Attempts to find a rule to build the given domain type, based at the given level.
     */
    protected final DomainLink findRule(DomainType domainType, int level)
    {
        // Only the upper bound is checked. level must be at least -1, or get fails on a negative
        // index.
        if (level + 1< rulesByLevel.size() ) {
            return rulesByLevel.get(level + 1).get(domainType);
        } else {
            return null;
        }
    }
    
    /**
     * Returns all domain types that can appear at given level.
     * @param level the level to be queried
     * @return all possible types of domains present in the given level
     */
    protected final DomainType[] getAllTypes(int level)
    {
        // No bounds check; level must lie in -1..longestPath.
        return allTypes[level+1];
    }
    
    /**
     * Returns all pair types that can appear at the given level.
     * @param level the level to be queried
     * @return all possible types of pair domains present in the given level
     */
    protected final DomainType[] getTerminalTypes(int level)
    {
        // Empty outside levels 0..baseOffset-1, since pair rules exist only there.
        return pairAllTypes[level+1];
    }
    
    public final DomainType[] getTypesWithDefault(int level)
    {
        // The result is DEFAULT first, then the GEOMETRY tree, then the PAIR tree of that level.
        return (DomainType[]) ArrayUtils.concat(new DomainType[][] {
                new DomainType[] {DomainType.DEFAULT},
                getAllTypes(level), getTerminalTypes(level)});
    }
    
    /**
     * Checks if the specified domain type is an instantiation of the "base" type
     * @return true if type can be considered as a derived type from base or false otherwise
     */
    public final boolean derivesFrom(DomainType domainType, DomainType base, int level)
    {
        // A type matches itself even when the level has no rule for it.
        if (domainType.equals(base)) {
            return true;
        } 
        
        DomainLink link = findRule(domainType, level);
        // NULL ends the chain (DEFAULT -> NULL). For example, at the boundary level EXTGEOM ->
        // EXTERIOR -> GEOMETRY -> ACTIVE -> DEFAULT, so derivesFrom(EXTGEOM, ACTIVE, level) is
        // true.
        if (link == null || link.getDestination() == DomainType.NULL) {
            return false;
        } else {
            return derivesFrom(link.getDestination(), base, level);
        }
    }
    
    /**
     * Checks if the specified domain type is an instantiation of one of the given types
     * @return true if type can be considered as a derived type from any of the given base types or false otherwise
     */
    public final boolean derivesFromAny(DomainType domainType, DomainType[] types, int level)
    {
        for (DomainType type : types) {
            if (derivesFrom(domainType, type, level)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns a boolean vector of the size of the number of entities of the specified level defining which entities are part of the given selection
     */
    public final boolean[] selectionMask(Selection selection, Model model, int level)
    {
        if (selection == null || selection.isGlobal()) {
            throw new RuntimeException("The domain type classifier cannot work on a global selections");
        }

        int selectionLevel = ArrayUtils.toInt(selection.dimension());

        String geom = selection.geom();
        GeomSequence geomSequence = model.geom(geom);
        // Used only for its length, the number of entities at the requested level.
        DomainType[] baseTypes = new DomainType[geomSequence.getNEntities()[level]];
        int[] selectionEntities = selection.entities(selectionLevel);
        
        if (level == selectionLevel) {
            boolean[] selectionMask = new boolean[geomSequence.getNEntities()[selectionLevel]];
            for (int i = 0; i < selectionEntities.length; i++) {
                // Entity numbers are 1-based. For example, entities {1, 3} out of 4 give [true,
                // false, true, false].
                selectionMask[selectionEntities[i] - 1] = true;
            }
            return selectionMask;
        } else {
            try {
                // Disable the history but makes sure to enable it again at the end
                model.hist().disable();
                
                Selection tmpSel = ModelFactory.eINSTANCE.createSelection();
                tmpSel.tag("tmp");
                tmpSel.setModelRef(model);
                // The temporary selection copies the selected entities at selectionLevel and is
                // then queried at the requested level.
                tmpSel.geom(geom, selectionLevel).set(selectionEntities);
                tmpSel.inherit(true);
                int[] tmpEntities = tmpSel.entities(level);
                boolean[] tmpMask = new boolean[baseTypes.length];
                for (int i = 0; i < tmpEntities.length; i++) {
                    tmpMask[tmpEntities[i] - 1] = true;
                }
                return tmpMask;
            } finally {
                // Make sure that in any case, we enable the history
                model.hist().enable();
            }
        }
    }

    /**
     * Returns a vector of domain types enumerating the types of all entities of the specified level in the given selection
     * 
     * @param selection
     *            the selection to be classified
     * @param level
     *            the level to be classified
     * @param model
     *            the model
     */
    public final DomainType[] classifyEntities(Selection selection, Model model, int level)
    {
        DomainType[][] selectionSeq;

        if (selectionCache != null) {
            // The whole cache is dropped once it holds more than 50 selections. Apart from this,
            // only detach clears it, and the model is not part of the key.
            if (selectionCache.size() > 50)
                selectionCache.clear();

            selectionSeq = selectionCache.get(selection);
            if (selectionSeq == null) {
                // One slot per stored level, filled lazily at index level + 1.
                selectionSeq = new DomainType[allTypes.length][];
                selectionCache.put(selection, selectionSeq);
            }
           
            if (selectionSeq[level + 1] == null) {
                selectionSeq[level + 1] = classifyDomains(selection, model, level);
            }
            
            return selectionSeq[level + 1];
        } else {
            // No cache
            return classifyDomains(selection, model, level);
        }
    }
    
    //
    // Classification methods
    // ==================================================================================================================================
    
    /**
     * Calculates the type of all entities of the given level, marking entities outside the selection as inactive
     * @param selection the selection to be classified
     * @param model the current model
     * @param level the level whose entities will be classified
     * @return a vector of domain types matching the position of the entities being considered
     */
    public DomainType[] classifyDomains(Selection selection, Model model, int level)
    {
        // At level < 0, no matter the selection, the only possible type is GEOMETRY
        if (level < 0) {
            // Checked before the selection test, so level -1 works even with a null or global
            // selection.
            return new DomainType[] { DomainType.GEOMETRY };
        }

        if (selection == null || selection.isGlobal()) {
            throw new RuntimeException("The domain type classifier cannot work on a global selections");
        }

        // Retrieve basic information about the model (axisym, sdim, etc.)
        int selectionLevel = ArrayUtils.toInt(selection.dimension());

        String geom = selection.geom();
        GeomSequence geomSequence = model.geom(geom);
        GeomInfo geominfo = geomSequence.info();
        int sdim = geominfo.getSDim();
        boolean axisym = geomSequence.isAxisymmetric();
        
        // Creates a vector the size of the number of entities
        DomainType[] baseTypes = new DomainType[geominfo.getNEntities()[level]];
        // The mask at the selection's own level is what boundary detection compares against.
        boolean[] selectionLevelActive = selectionMask(selection, model, selectionLevel);
        boolean[] levelActive = selectionMask(selection, model, level);

        // Classification trivial case
        if (level == sdim) {
            // Generates a vector full of GEOMETRY except the entities outside the selection
            for (int i = 0; i < baseTypes.length; i++) {
                baseTypes[i] = levelActive[i] ? DomainType.GEOMETRY : DomainType.INACTIVE;
            }
        } else {
            // The level just below the selection is split into selection boundaries and interior
            // entities. Below that, every active entity is GEOM.
            if (level == selectionLevel - 1) {
                // When building the boundary level, find the boundaries of the selected entities first
                boolean[] boundaries;
                // At sdim - 1 the up/down domain table gives boundaries directly. Other levels
                // count adjacent selected entities.
                if (level == sdim - 1) {
                    boundaries = boundaryFromUpDown(geominfo, selectionLevelActive);
                } else {
                    boundaries = adjacentFlags(geominfo, selectionLevelActive, selectionLevel);
                }
                
                // Generates a vector full of EXTGEOM or INTERIOR
                for (int i = 0; i < boundaries.length; i++) {
                    // Inactive entities are overwritten afterwards, so a boundary outside the
                    // level mask still ends up INACTIVE.
                    baseTypes[i] = boundaries[i] ? DomainType.EXTGEOM : DomainType.INTERIOR;
                }
                
                // Flags inactive entities
                for (int i = 0; i < baseTypes.length; i++) {
                    if (!levelActive[i]) {
                        baseTypes[i] = DomainType.INACTIVE;
                    }
                }
            } else {
                // Generates a vector full of GEOM
                for (int i = 0; i < baseTypes.length; i++) {
                    baseTypes[i] = DomainType.GEOM;
                }
                
                // Flags inactive entities
                for (int i = 0; i < baseTypes.length; i++) {
                    if (!levelActive[i]) {
                        baseTypes[i] = DomainType.INACTIVE;
                    }
                }
            }
            
            // Reclassify entities lying on the symmetry axis
            if (axisym)
            {
                // Runs after the INACTIVE marking, because both helpers skip inactive entries.
                if (level == 1)
                    markAxisEdges(geominfo, baseTypes);
                else 
                    markAxisVertices(geominfo, baseTypes);
            }
        }
        
        return baseTypes;
    }
    
    /**
     * Helper method that selects the boundaries between two selected and not selected domains. 
     */
    private boolean[] boundaryFromUpDown(GeomInfo geominfo, boolean[] usableDomains)
    {
        int[][] upDownMinus1 = ((GeomInfoBase) geominfo).getUpDownMinus1();
        boolean[] boundaries = new boolean[upDownMinus1[0].length];
        for (int i = 0; i < upDownMinus1[0].length; i++) {
            // An entity is a boundary when exactly one side is a selected domain; a negative index
            // means no domain on that side. For example, up = selected and down = -1 gives true,
            // while both sides selected gives false.
            boundaries[i] = (upDownMinus1[0][i] >= 0 && usableDomains[upDownMinus1[0][i]]) ^ (upDownMinus1[1][i] >= 0 && usableDomains[upDownMinus1[1][i]]);
        }
        
        return boundaries;
    }
    
    /**
     * Helper method that selects the entities one level below the selection level that are adjacent to exactly one selected entity. 
     * @throws FlException
     */
    private boolean[] adjacentFlags(GeomInfo geominfo, 
            boolean[] usableDomains, int selectionLevel) throws FlException
    {
        // Creates a vector the size of the number of entities
        int[] adjacentLevels = null;
        int level = selectionLevel - 1;
        boolean[] selectedSubdoms = new boolean[geominfo.getNEntities()[level]];
        for (int i = 0; i < selectedSubdoms.length; i++) {
            adjacentLevels = geominfo.getAdj(level, selectionLevel, i + 1);
            int cnt = 0;
            for (int j = 0; j < adjacentLevels.length; j++) {
                if (usableDomains[adjacentLevels[j] - 1]) {
                    // cnt toggles between 0 and 1 and stops at the second selected neighbour,
                    // since the entity can no longer be adjacent to exactly one. For example,
                    // neighbours 1, 4, 5 with 1 and 5 selected give 1 then 0, so the flag is
                    // false.
                    cnt = 1 - cnt;
                    if (cnt == 0)
                        break;
                }
            }
            selectedSubdoms[i] = cnt == 1;
        }
        
        // In 3D geometries, flagged edges that are not connected to other flagged edges are removed
        if (geominfo.getSDim() == 3 && level == 1) {
            clearDisconnected(geominfo, selectedSubdoms);
        }
        
        return selectedSubdoms;
    }
    
    /**
     * Helper method to perform a large cleanup of disconnected entities.
     */
    private void clearDisconnected(GeomInfo geominfo, boolean[] edges)
    {
        for (int i = 0; i < edges.length; i++) {
            if (edges[i]) {
                // Recursion may already have cleared edges at lower or higher indexes; the test on
                // edges[i] skips them.
                clearEdge(geominfo, i + 1, edges);
            }
        }
    }
    
    /**
     * Helper method to recursively remove disconnected entities.
     */
    private void clearEdge(GeomInfo geominfo, int edge, boolean[] edges)
    {
        if (!hasSelectedNeighbors(geominfo, edge, edges)) {
            // The flag is cleared before recursing, so the edge is not revisited. Its removal can
            // strand neighbours, so flagged edges at its vertices are checked again.
            edges[edge - 1] = false;
            int[] verticesOfEdge = geominfo.getAdj(1, 0, edge);
            for (int j = 0; j < verticesOfEdge.length; j++) {
                int[] edgesOfVertex = geominfo.getAdj(0, 1, verticesOfEdge[j]);
                for (int k = 0; k < edgesOfVertex.length; k++) {
                    if (edges[edgesOfVertex[k] - 1]) {
                        clearEdge(geominfo, edgesOfVertex[k], edges);
                    }
                }
            }
        }
    }
    
    private boolean hasSelectedNeighbors(GeomInfo geominfo, int edge, boolean[] edges)
    {
        int[] verticesOfEdge = geominfo.getAdj(1, 0, edge);
        // Edges with fewer than two vertices are always kept.
        if (verticesOfEdge.length < 2) {
            return true;
        }
        
        // An edge stays only if every one of its vertices touches another flagged edge.
        boolean allNeighbors = true;
        for (int j = 0; j < verticesOfEdge.length; j++) {
            int[] edgesOfVertex = geominfo.getAdj(0, 1, verticesOfEdge[j]);
            boolean oneNeighbor = false;
            for (int k = 0; k < edgesOfVertex.length; k++) {
                oneNeighbor |= (edgesOfVertex[k] != edge && edges[edgesOfVertex[k] - 1]);
            }
            allNeighbors &= oneNeighbor;
        }
        return allNeighbors;
    }
    
    /**
     * Reclassify the vertices which are on the axis (in the case of an AXI geometry) to SymmetryAxis if baseDom was not inactive
     * @param geominfo the model geometry info
     * @param baseDomTypes the types of each vertex
     */
    private void markAxisVertices(GeomInfo geominfo, DomainType[] baseDomTypes)
    {
        // load all the geometry data we need...
        double scale = geominfo.getGScale();
        // The tolerance is scaled by the geometry scale, and only the first coordinate (radius) is
        // compared with it.
        double tol   = geominfo.getGTol()*scale;
        
        double[][] vtxCoords = geominfo.getVertexCoord();

        // visit all vertices found in baseDom
        for (int i = 0; i < baseDomTypes.length; i++) {
            if (baseDomTypes[i].equals(DomainType.INACTIVE)) {
                // Inactive vertices are discarded
                continue;
            }
            
            // check if the vertex is on the axis...
            if (Math.abs(vtxCoords[0][i]) < tol) {
                baseDomTypes[i] = DomainType.SYMMETRYAXIS;
            }
        }
    }

    /**
     * Reclassify the active linear edges whose vertices all lie on the axis to SymmetryAxis
     * @param geominfo the model geometry info
     * @param baseDomTypes the types of each edge
     */
    private void markAxisEdges(GeomInfo geominfo, DomainType[] baseDomTypes)
    {
        // load all the geometry data we need...
        double scale = geominfo.getGScale();
        double tol   = geominfo.getGTol()*scale;

        double[][] vtxCoords = geominfo.getVertexCoord();
        boolean[] linearVector = geominfo.getEntityLinear(1);

        // iterate over all input edges
        for (int i = 0; i < baseDomTypes.length; i++) {
            if (baseDomTypes[i].equals(DomainType.INACTIVE)) {
                // Inactive edges are discarded
                continue;
            }
            
            // only consider linear edges
            if (!linearVector[i]) {
                continue;
            }

            // get all vertices of current edge
            int[] vertices = geominfo.getAdj(1, 0, i + 1);

            // if all of the vertices are on the axis (r==0), change the edge domain type...
            boolean allOnAxis = true;
            for (int v : vertices) {
                // Vertex numbers from getAdj are 1-based.
                if (Math.abs(vtxCoords[0][v - 1]) > tol) {
                    allOnAxis = false;
                    break;
                }
            }
            if (allOnAxis) {
                baseDomTypes[i] = DomainType.SYMMETRYAXIS;
            }
        }
    }
}
