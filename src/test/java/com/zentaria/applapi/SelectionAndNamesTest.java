/*
 * Tests for the per-entity domain status that selection filters report and for the (value,
 * selection) pieces that scoped names produce. The example creator is registered once before any
 * test runs. Each test then builds a model with twoSquares and starts an interface on it, either
 * the default Poisson one or TestMode. TestMode swaps in a feature factory with a
 * licence-requiring domain feature and the InteriorBoundaries feature. In each status array, the
 * entity numbered i has its status at index i: entities(2) returning {2} matches VALID at index 2.
 */
package com.zentaria.applapi;

import static com.zentaria.model.selections.ISelectionFilter.DomainStatus.LICENSEERROR_PMLDOMAIN;
import static com.zentaria.model.selections.ISelectionFilter.DomainStatus.NOTAPPLICABLE;
import static com.zentaria.model.selections.ISelectionFilter.DomainStatus.NOTAPPLICABLE_PMLDOMAIN;
import static com.zentaria.model.selections.ISelectionFilter.DomainStatus.SHADOWED;
import static com.zentaria.model.selections.ISelectionFilter.DomainStatus.VALID;
import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.selections.ISelectionFilter.DomainStatus;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J14 (selection filters and the status per entity) and J15 (scoped names and selection splitting). */
public class SelectionAndNamesTest {

    @BeforeAll
    static void registerCreator() {
        // Called once for the whole class, before any test calls start with the example's creator.
        register();
    }

    /** A boundary feature whose domains are given by the condition "GEOMETRY && !EXTERIOR". */
    static class InteriorBoundaries extends ApplFeatureBase {
        InteriorBoundaries(BaseApplMode mode) {
            super("InteriorBoundaries", "Interior_boundaries", "ib", mode);
        }

        protected int[] computeEDims(BaseApplMode mode, int nSDims) {
            // Boundaries only: one dimension below the interface's largest space dimension.
            return new int[] {mode.getSDimMax() - 1};
        }

        public com.zentaria.model.applapi.IApplFeature.Type getType() {
            return com.zentaria.model.applapi.IApplFeature.Type.EXCLUSIVE;
        }

        public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode mode) {
            return new ModelContributor[0];
        }

        public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode mode) {
            return new PairConstraint[0];
        }

        public LicenseType[] licenseRequirements() {
            return new LicenseType[0];
        }

        protected ApplModeListener[] createDefaultFeatures() {
            return new ApplModeListener[0];
        }

        @Override
        public Map<String[], DomainType[]> getPairDomainTypes(PhysicsFeature feature) {
            Map<String[], DomainType[]> condition = new LinkedHashMap<String[], DomainType[]>();
            // The first entry holds the operators, with a null value; each operand after it takes
            // one operator in order. Each new String[0] is a distinct array key, compared by
            // identity, so the two operand entries do not overwrite each other. LinkedHashMap
            // keeps them in insertion order.
            condition.put(new String[] {"", "&&", "!"}, null);
            condition.put(new String[0], new DomainType[] {DomainType.GEOMETRY});
            condition.put(new String[0], new DomainType[] {DomainType.EXTERIOR});
            return condition;
        }
    }

    /** The Poisson interface whose domain feature needs a licence for PML domains, with the boundary feature above. */
    static class TestMode extends PoissonMode {
        TestMode() {
            // Uses the first ID that PoissonCreator registers, so this mode stands in for the
            // example interface.
            setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        }

        @Override
        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                @Override
                protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
                    return new PoissonFeatures() {
                        @Override
                        protected ApplFeatureBase[] createFeatures(BaseApplMode m) {
                            return new ApplFeatureBase[] {new PoissonFeature(m) {
                                @Override
                                public boolean collectLicenses(PhysicsFeature feature, List<LicenseInfo> licenses) {
                                    // Replaces any licences collected so far with the single
                                    // Acoustics one. That turns a PML domain's status from
                                    // NOTAPPLICABLE_PMLDOMAIN into LICENSEERROR_PMLDOMAIN.
                                    licenses.clear();
                                    licenses.add(new LicenseInfo(new LicenseType("Acoustics")));
                                    return true;
                                }
                            }, new InteriorBoundaries(m)};
                        }
                    };
                }
            };
        }
    }

    @Test
    public void j14_laterFeatureShadowsTheDefaultOnItsDomains() {
        Physics ph = ModelBuildTest.withSecondFeature(new Model("comp1"), "1");
        PhysicsFeature pe1 = ph.feature("pe1");
        PhysicsFeature pe2 = ph.feature("pe2");
        // pe2 is created after pe1 and is active on domain 1, so pe1 is shadowed there and keeps
        // only domain 2. pe2 itself is valid on both domains.
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, SHADOWED, VALID}, pe1.selection().getSelectionFilter().getDomainStatus(2, true).getStatus());
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, VALID, VALID}, pe2.selection().getSelectionFilter().getDomainStatus(2, true).getStatus());
        assertArrayEquals(new int[] {2}, pe1.selection().entities(2));
        // A domain-level feature reports every boundary as NOTAPPLICABLE.
        DomainStatus[] boundaries = pe1.selection().getSelectionFilter().getDomainStatus(1, false).getStatus();
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE,
            NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE}, boundaries);
    }

    @Test
    public void j14_pmlDomainIsRefusedWithoutTheFeaturesLicence() {
        Model plain = new Model("comp1");
        Physics ph = start(twoSquares(plain), "geom1");
        // The PML coordinate system is created after start and selects domain 2. The filter then
        // reports the PML status for that domain, not VALID.
        plain.coordSystem().create("pml1", "PML", "geom1").selection().geom("geom1", 2).set(new int[] {2});
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, VALID, NOTAPPLICABLE_PMLDOMAIN},
                ph.feature("pe1").selection().getSelectionFilter().getDomainStatus(2, false).getStatus());

        Model licensed = new Model("comp1");
        PhysicsFeature pe1 = start(twoSquares(licensed), "geom1", "poi", new TestMode()).feature("pe1");
        licensed.coordSystem().create("pml1", "PML", "geom1").selection().geom("geom1", 2).set(new int[] {2});
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, VALID, LICENSEERROR_PMLDOMAIN},
                pe1.selection().getSelectionFilter().getDomainStatus(2, false).getStatus());
        // The refused PML domain drops out of the feature's selection, leaving only domain 1.
        assertArrayEquals(new int[] {1}, pe1.selection().entities(2));
    }

    @Test
    public void j14_domainTypeConditionCombinesItsOperands() {
        Physics ph = start(twoSquares(new Model("comp1")), "geom1", "poi", new TestMode());
        PhysicsFeature ib = ph.feature().create("ib1", "InteriorBoundaries");
        // Tagging the feature with DOMAINTYPECONDITION makes the filter evaluate the condition map
        // from getPairDomainTypes.
        ib.setmatchtag(ModelTags.DomainType.name(), new String[] {DomainType.DOMAINTYPECONDITION.name()});
        DomainSelectionFilter filter = new DomainSelectionFilter(ph, ib, new String[0]);
        // GEOMETRY && !EXTERIOR holds on boundary 4 only, so it is the single match and the single
        // VALID entry in the status array.
        assertArrayEquals(new int[] {4}, filter.findMatchingDomains(ph.selection()));
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE, VALID,
            NOTAPPLICABLE, NOTAPPLICABLE, NOTAPPLICABLE}, filter.getDomainStatus(1, false).getStatus());
    }

    @Test
    public void j14_domainTypeFilterMarksTheSymmetryAxis() {
        Model model = new Model("comp1");
        BaseApplMode mode = (BaseApplMode) start(twoSquares(model), "geom1").getApp();
        // The geometry is made axisymmetric after the interface is started, and the filter is
        // created afterwards, so it sees the axis. Boundaries 2 to 7 are marked VALID and boundary
        // 1 is not.
        model.geom("geom1").setAxisymmetric(true);
        com.zentaria.applapi.util.DomainSelectionFilter filter = new com.zentaria.applapi.util.DomainSelectionFilter(mode, DomainType.SYMMETRYAXIS);
        assertArrayEquals(new DomainStatus[] {NOTAPPLICABLE, NOTAPPLICABLE, VALID, VALID, VALID, VALID, VALID, VALID},
                filter.getDomainStatus(1, false).getStatus());
    }

    @Test
    public void j15_valuesOfAScopedNameAreCollectedAndReplaced() {
        Model model = new Model("comp1");
        VariableManager vm = buildStationary(model, ModelBuildTest.withSecondFeature(model, "2*u"));
        // On domains (dimension 2) the scoped name covers both domains as one piece. On boundaries
        // (dimension 1) it has no selection, shown as "-".
        assertEquals("root.comp1.poi.Q [1, 2];", ModelBuildTest.text(new ScopedNameBuilder("root.comp1.poi.").getValues("Q", 2, vm)));
        assertEquals("root.comp1.poi.Q -;", ModelBuildTest.text(new ScopedNameBuilder("root.comp1.poi.").getValues("Q", 1, vm)));
        Selection d1 = new SimpleSelection(model, "geom1", 2).set(new int[] {1});
        // Within d1 (domain 1), pe2's value 2*u has u replaced by w. Domain 2 keeps its value 1.
        assertEquals("1 [2];2*w [1];", ModelBuildTest.text(new ReplacingSelectionVariable("root.comp1.poi.", d1, "u", "w").getValues("Q", 2, vm)));

        // Prefix "root.comp1." and suffix "_lm" with infix "poi." give root.comp1.poi.u_lm for u.
        // The literal "0" comes back unchanged.
        ScopedNameBuilder lm = new ScopedNameBuilder("root.comp1.", "_lm");
        lm.setInfix("poi.");
        assertEquals("root.comp1.poi.u_lm", lm.resolve("u"));
        assertEquals("0", lm.resolve("0"));
    }

    @Test
    public void j15_zeroValuesStayApartAndOverlapsAreSplit() {
        Model model = new Model("comp1");
        Physics ph = ModelBuildTest.withSecondFeature(model, "0");
        VariableManager vm = buildStationary(model, ph);
        // With the second feature's value set to 0, domain 1 gets its own literal 0 piece instead
        // of sharing the scoped name on domain 2.
        assertEquals("root.comp1.poi.Q [2];0 [1];", ModelBuildTest.text(new ScopedNameBuilder("root.comp1.poi.").getValues("Q", 2, vm)));
        SplitSelectionVariables split = new SplitSelectionVariables(new VariableBuilder(model, null, ph), 2);
        // Splitting at dimension 1 yields disjoint boundary pieces: boundary 4 is a separate Q
        // piece, apart from 5, 6 and 7.
        assertEquals("root.comp1.poi.Q [5, 6, 7];0 [1, 2, 3];root.comp1.poi.Q [4];", ModelBuildTest.text(split.getValues("Q", 1, vm)));
    }

    @Test
    public void j15_upAndDownNamesPerSideOfTheSelection() {
        Model model = new Model("comp1");
        BaseApplMode mode = (BaseApplMode) start(twoSquares(model), "geom1").getApp();
        Selection d1 = new SimpleSelection(model, "geom1", 2).set(new int[] {1});
        UpDownSelection upDown = new UpDownSelection("root.comp1.", d1);
        List<String> sides = new ArrayList<String>();
        // Each selection is one side of d1, listed by its boundaries.
        for (Selection s : upDown.getSelections(1)) {
            sides.add(java.util.Arrays.toString(s.entities(1)));
        }
        assertEquals("[[2, 4], [1, 3]]", sides.toString());
        // Index 0 wraps the name in up(), index 1 in down(), and index 2 gives the plain scoped
        // name.
        assertEquals("up(T) down(T) root.comp1.T", upDown.getExpression("T", 0).assembleText() + " "
                + upDown.getExpression("T", 1).assembleText() + " " + upDown.getExpression("T", 2).assembleText());

        HierarchySelection hierarchy = new HierarchySelection(mode, d1);
        // getSelections(1) is called before the expressions are read, with its result unused, as
        // also done for normal below.
        hierarchy.getSelections(1);
        // HierarchySelection adds the interface's scope "poi." to the name before wrapping it, so
        // index 0 gives up(root.comp1.poi.T).
        assertEquals("up(root.comp1.poi.T) root.comp1.poi.T", hierarchy.getExpression("T", 0).assembleText() + " "
                + hierarchy.getExpression("T", 2).assembleText());
        OutwardNormalAssignOrZero normal = new OutwardNormalAssignOrZero(mode, d1);
        normal.getSelections(1);
        // nx on index 1 maps to the scoped dnx, while nz on index 0 gives the constant 0.
        assertEquals("root.comp1.poi.dnx 0", normal.getExpression("nx", 1).assembleText() + " " + normal.getExpression("nz", 0).assembleText());

        RootScopeSpec root = new RootScopeSpec(mode, new String[] {"u"});
        // With the field u, three boundary selections are expected, and index 0 uses down() with
        // the interface scope.
        assertEquals(3, root.getSelections(1).size());
        assertEquals("down(root.comp1.poi.T)", root.getExpression("T", 0).assembleText());
    }
}
