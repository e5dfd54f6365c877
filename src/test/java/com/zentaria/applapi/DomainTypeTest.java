package com.zentaria.applapi;

import static com.zentaria.applapi.DomainType.*;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Selection;

import org.junit.jupiter.api.Test;

/** J4: domain types, the rules of {@link DomainTypeClassifier} per level and one type per geometry entity. */
class DomainTypeTest {

    @Test
    void j4_classifyDomainsGivesOneTypePerEntity() {
        Model model = twoSquares(new Model("comp1"));
        // The last argument is the axisymmetry flag; the axisymmetric test below passes true.
        DomainTypeClassifier classifier = new DomainTypeClassifier(2, 2, false);

        Selection right = new Selection(model, "geom1", 2).set(new int[] {2});
        // One entry per entity of the level, in entity order: left square 1 is inactive, right
        // square 2 matches GEOMETRY.
        assertArrayEquals(new DomainType[] {INACTIVE, GEOMETRY}, classifier.classifyDomains(right, model, 2));
        // Seven edges: the three that belong only to the left square are inactive, and the four
        // edges of the right square, shared edge 4 included, are EXTGEOM.
        assertArrayEquals(new DomainType[] {INACTIVE, INACTIVE, INACTIVE, EXTGEOM, EXTGEOM, EXTGEOM, EXTGEOM},
                          classifier.classifyDomains(right, model, 1));
        // Six vertices: the two that touch only the left square are inactive, and the four corners
        // of the right square are GEOM.
        assertArrayEquals(new DomainType[] {INACTIVE, INACTIVE, GEOM, GEOM, GEOM, GEOM},
                          classifier.classifyDomains(right, model, 0));

        // with both domains selected the shared edge is interior
        Selection both = new Selection(model, "geom1", 2).set(new int[] {1, 2});
        // Edge 4 lies between two selected domains, so it becomes INTERIOR while the outer edges
        // stay EXTGEOM.
        assertArrayEquals(new DomainType[] {EXTGEOM, EXTGEOM, EXTGEOM, INTERIOR, EXTGEOM, EXTGEOM, EXTGEOM},
                          classifier.classifyDomains(both, model, 1));
        // a boundary selection: its end points bound it, the vertex shared by its two edges does not
        Selection edges = new Selection(model, "geom1", 1).set(new int[] {1, 2});
        // Vertex 1 touches both selected edges and is interior; vertices 2 and 3 each touch one
        // selected edge.
        assertArrayEquals(new DomainType[] {INTERIOR, EXTGEOM, EXTGEOM, INACTIVE, INACTIVE, INACTIVE},
                          classifier.classifyDomains(edges, model, 0));
        // it holds no domain, so on the top level every domain is inactive
        assertArrayEquals(new DomainType[] {INACTIVE, INACTIVE}, classifier.classifyDomains(edges, model, 2));
        // A global selection holds no geometry entities, so classifying it on any level throws.
        assertThrows(RuntimeException.class, () -> classifier.classifyDomains(new Selection(model).global(), model, 1));
    }

    @Test
    void axisymmetricClassificationMarksEntitiesOnTheAxis() {
        Model model = twoSquares(new Model("comp1"));
        model.geom("geom1").setAxisymmetric(true);
        DomainTypeClassifier classifier = new DomainTypeClassifier(2, 2, true);
        Selection left = new Selection(model, "geom1", 2).set(new int[] {1});
        // Edge 1 lies on the axis and is SYMMETRYAXIS instead of EXTGEOM; the rest of the left
        // square is unchanged.
        assertArrayEquals(new DomainType[] {SYMMETRYAXIS, EXTGEOM, EXTGEOM, EXTGEOM, INACTIVE, INACTIVE, INACTIVE},
                          classifier.classifyDomains(left, model, 1));
        // Vertices 1 and 2 sit on the axis, and the other two corners of the left square stay
        // GEOM.
        assertArrayEquals(new DomainType[] {SYMMETRYAXIS, SYMMETRYAXIS, GEOM, GEOM, INACTIVE, INACTIVE},
                          classifier.classifyDomains(left, model, 0));
    }

    @Test
    void typesOfEachLevelFollowTheRules() {
        DomainTypeClassifier plane = new DomainTypeClassifier(2, 2, false);
        // boundary level: exterior/interior types, and the pair types below the base level
        assertArrayEquals(new DomainType[] {DEFAULT, GEOMETRY, DOMAINTYPECONDITION, EXTERIOR, EXTGEOM, MASTERSLAVE,
                                            INTERIOR, PAIR, IDENTITYPAIR, CONTACTPAIR}, plane.getTypesWithDefault(1));
        // the base level has no pairs; the lowest level only the common rules
        assertArrayEquals(new DomainType[] {DEFAULT, GEOMETRY, DOMAINTYPECONDITION}, plane.getTypesWithDefault(2));
        // Level -1 falls back to the common rules only, like the base level.
        assertArrayEquals(new DomainType[] {DEFAULT, GEOMETRY, DOMAINTYPECONDITION}, plane.getTypesWithDefault(-1));
        // The point level has GEOM in place of the exterior/interior types, and it also gets the
        // pair types.
        assertArrayEquals(new DomainType[] {DEFAULT, GEOMETRY, DOMAINTYPECONDITION, GEOM, MASTERSLAVE, PAIR,
                                            IDENTITYPAIR, CONTACTPAIR}, plane.getTypesWithDefault(0));
        // axisymmetry adds the symmetry axis on the boundary level
        assertArrayEquals(new DomainType[] {DEFAULT, GEOMETRY, DOMAINTYPECONDITION, SYMMETRYAXIS, EXTERIOR, EXTGEOM,
                                            MASTERSLAVE, INTERIOR, PAIR, IDENTITYPAIR, CONTACTPAIR},
                          new DomainTypeClassifier(2, 2, true).getTypesWithDefault(1));
    }

    @Test
    void derivesFromFollowsTheRuleChainOfItsLevel() {
        DomainTypeClassifier c = new DomainTypeClassifier(2, 2, false);
        // Derivation runs one way only: EXTGEOM derives from GEOMETRY, but not the reverse.
        assertTrue(c.derivesFrom(EXTGEOM, GEOMETRY, 1));
        assertFalse(c.derivesFrom(GEOMETRY, EXTGEOM, 1));
        // Sibling types on the same level do not derive from each other.
        assertFalse(c.derivesFrom(EXTGEOM, INTERIOR, 1));
        assertTrue(c.derivesFrom(IDENTITYPAIR, PAIR, 1));
        // no exterior rule on the base level
        assertFalse(c.derivesFrom(EXTGEOM, GEOMETRY, 2));
        // a type derives from itself even where no rule knows it
        assertTrue(c.derivesFrom(SYMMETRYAXIS, SYMMETRYAXIS, 2));
        // True when the type derives from at least one of the listed types.
        assertTrue(c.derivesFromAny(MASTERSLAVE, new DomainType[] {INTERIOR, EXTERIOR}, 1));
    }

    @Test
    void cachedClassificationWorksOnEveryLevelIncludingMinusOne() {
        Model model = twoSquares(new Model("comp1"));
        DomainTypeClassifier classifier = new DomainTypeClassifier(2, 2, false);
        // Attaching the model is what makes classifyEntities work from its per-level cache.
        classifier.attach(model);
        Selection left = new Selection(model, "geom1", 2).set(new int[] {1});
        // the cache is indexed by level + 1: level -1 used to throw ArrayIndexOutOfBoundsException
        assertArrayEquals(new DomainType[] {GEOMETRY}, classifier.classifyEntities(left, model, -1));
        // The cached result on level 1 equals what classifyDomains gives for the left square.
        assertArrayEquals(new DomainType[] {EXTGEOM, EXTGEOM, EXTGEOM, EXTGEOM, INACTIVE, INACTIVE, INACTIVE},
                          classifier.classifyEntities(left, model, 1));
    }
}
