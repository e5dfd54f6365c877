/*
 * Drives the example Poisson interface and several variants through the host's life cycle:
 * creation and initialisation, placement of default features, multiphysics merging, and studies. A
 * static block registers the example creator and VARIANTS, whose IDs map by name to VariantMode
 * settings or to MultiMode, so ApplModeCreatorManager.create can build any of them from a string.
 * The describe helpers turn each physics feature node into one line (tag, feature ID, entity
 * dimension, default flag, entity flags, domain-type match tags, selected entities, lock), so
 * whole feature lists are compared as string arrays. Nested feature, mode and provider classes
 * each override a few hooks to reach the cases tested.
 */
package com.zentaria.applapi;

import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.applapi.features.HeatFeature;
import com.zentaria.applapi.stdfeatures.AxialSymmetry;
import com.zentaria.applapi.stdfeatures.AxisymmetricMultiphysicsFeature;
import com.zentaria.applapi.util.design.LnkConstrPropContainer;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.ApplModeCreatorManager;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplModeCreator;
import com.zentaria.model.applapi.IPhysicsStudies;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Weak;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.nativeutil.properties.AnnotationView;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J1 (create, initialise), J2 (default features), J19 (multiphysics) and J21 (studies) on the example interface. */
class LifecycleJobsTest {

    /**
     * Shared by the static registration and by Provider, which takes the first ID this creator
     * registers.
     */
    static final PoissonCreator CREATOR = new PoissonCreator();

    private static String describe(PhysicsFeature f) {
        // Match tags are read under the DomainType tag name and entities at the feature's own
        // edim; " default " and " locked" appear only when those hold, so the expected strings in
        // the default-feature and multiphysics tests follow this exact format.
        return f.tag() + " " + f.getApplfeatureID() + " edim " + f.getEdim() + (f.isDefault() ? " default " : " ") + f.getEntityFlags()
                + " " + Arrays.toString(f.getmatchtag(ModelTags.DomainType.name())) + " " + Arrays.toString(f.selection().entities(f.getEdim()))
                + (f.selection().isLocked() ? " locked" : "");
    }

    private static String[] describeAll(Physics physics) {
        // Keeps the order of physics.feature(), so the expected arrays list the nodes in creation
        // order.
        List<String> r = new ArrayList<String>();
        for (PhysicsFeature f : physics.feature()) {
            r.add(describe(f));
        }
        return r.toArray(new String[0]);
    }

    /** A feature on the entities {@code below} dimensions under the space dimension, with the given settings. */
    static class TestFeature extends ApplFeatureBase {
        /**
         * Offset below the maximum space dimension: in a 2D model 0 gives domains and 1 gives
         * boundaries.
         */
        final int below;
        /**
         * Returned unchanged as this feature's default features; an empty array when no settings
         * are passed.
         */
        final ApplModeListener[] settings;

        TestFeature(BaseApplMode mode, String name, int below, ApplModeListener... settings) {
            super(name, name, name.toLowerCase(), mode);
            this.below = below;
            this.settings = settings;
        }

        /**
         * Exactly one entity dimension is allowed, getSDimMax() minus below; nSDims is not used.
         */
        protected int[] computeEDims(BaseApplMode mode, int nSDims) { return new int[] {mode.getSDimMax() - below}; }
        /**
         * The feature contributes no shapes and no variables and needs no licence, so it only
         * exercises placement and selection.
         */
        public IApplFeature.Type getType() { return IApplFeature.Type.CONTRIBUTING; }
        public ModelContributor[] getShapeContributions(PhysicsFeature f, BaseApplMode m) { return new ModelContributor[0]; }
        public PairConstraint[] getVariableContributions(PhysicsFeature f, BaseApplMode m) { return new PairConstraint[0]; }
        public LicenseType[] licenseRequirements() { return new LicenseType[0]; }
        protected ApplModeListener[] createDefaultFeatures() { return settings; }
    }

    /**
     * The example interface with another field and studies; with {@code flux} also a boundary feature placed on all
     * boundaries and a symmetry feature of its own, with {@code clean} no studies (cleanup handler).
     */
    static class VariantMode extends PoissonMode {
        /**
         * Used for the name, description and component name of the variant's one ApplFieldBase
         * field.
         */
        final String field;
        final boolean flux;
        final boolean clean;

        VariantMode(String field, boolean flux, boolean clean) {
            this.field = field;
            this.flux = flux;
            this.clean = clean;
        }

        /**
         * Eigenvalue and Stationary are offered; merged with the example interface in Multi, only
         * Stationary is expected to remain.
         */
        public AnalysisID[] getValidAnalysisTypes() {
            return new AnalysisID[] {ComAnalysisID.Eigenvalue, ComAnalysisID.Stationary};
        }

        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                protected IApplField[] createFields(BaseApplMode mode) {
                    return new IApplField[] {new ApplFieldBase(null, field, field, null, field)};
                }

                protected IPhysicsStudies createStudies(BaseApplMode owner) {
                    // With clean a CleanupHandler replaces the studies, and the studies test
                    // expects it to offer none.
                    return clean ? new CleanupHandler(owner) : super.createStudies(owner);
                }

                protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
                    // Without flux the example feature factory is used unchanged.
                    return !flux ? super.getFeatureFactory(mode) : new PoissonFeatures() {
                        protected ApplFeatureBase[] createFeatures(BaseApplMode m) {
                            // Flux sits one dimension below the maximum, so on the boundaries of
                            // the 2D model.
                            return new ApplFeatureBase[] {new PoissonFeature(m), new TestFeature(m, "Flux", 1)};
                        }

                        protected String[] getDomainNames(BaseApplMode m, DomainType type, int dim) {
                            // All three boundary types EXTERIOR, EXTGEOM and INTERIOR name Flux as
                            // their feature; every other type falls back to the example names.
                            boolean boundary = type == DomainType.EXTERIOR || type == DomainType.EXTGEOM || type == DomainType.INTERIOR;
                            return boundary ? new String[] {"Flux"} : super.getDomainNames(m, type, dim);
                        }

                        protected Spec[] extraFeatures(BaseApplMode m) {
                            // The extra Flux node is set so that it can't be deactivated and has a
                            // locked selection, which shows as flux2 with the [nodeactivate] flag
                            // and " locked", but without the default flag.
                            Spec extra = new Spec("Flux", 1);
                            extra.noDeactivate = true;
                            extra.lockSelection = true;
                            return new Spec[] {extra};
                        }

                        protected ApplFeatureBase symmetryFeature(BaseApplMode m) {
                            // The symmetry feature sits on boundaries and lists only the two
                            // axisymmetric space types; the multiphysics test expects this name
                            // and these types to carry over to the axisymmetric multiphysics
                            // feature.
                            return new TestFeature(m, "AxisFlux", 1) {
                                public SDimType[] getSDimTypes() { return new SDimType[] {SDimType.AXI2D, SDimType.AXI1D}; }
                            };
                        }
                    };
                }
            };
        }
    }

    /**
     * Built for every ID of VARIANTS that doesn't start with Poisson (Multi, MultiAxis and Empty);
     * the sub-interfaces come from the ID's list of contained interface IDs.
     */
    static class MultiMode extends MultiphysicsMode {
        protected MultiphysicsFieldSet createModeHooks() {
            return new MultiphysicsFieldSet() {
                protected MultiphysicsFeatureSet createFeatureFor(MultiphysicsMode mode) {
                    return new MultiphysicsFeatureSet() {
                        protected void collectModeFeatures(List<ApplFeatureBase> features, MultiphysicsMode m) {
                            // a feature of the multiphysics interface itself, made of both sub-interfaces' features
                            features.add(new MaterialCompositeFeature("Coupled", "Coupled", "cpl", m,
                                    new PoissonFeature(m.getSubApps()[0]), new PoissonFeature(m.getSubApps()[1])) {
                                public LicenseType[] licenseRequirements() { return new LicenseType[0]; }
                            });
                        }

                        // Null domain names place no default domain feature for the multiphysics
                        // set itself.
                        protected String[] getDomainNames(MultiphysicsMode m, DomainType type, int edim) { return null; }
                    };
                }

                protected AbstractEntryCollector createFieldHelperFor(MultiphysicsMode mode) {
                    return new AbstractEntryCollector() {
                        protected void addPhysicsEntries(ArrayList<AbstractPhysicsProp> entries, MultiphysicsMode m) { }
                    };
                }

                protected String getModeName() { return "mp"; }
                protected AbstractPostInfo createPostInfo(BaseApplMode mode) { return null; }
            };
        }

        protected ModelContributor[] getOwnFeatureMakers() { return new ModelContributor[0]; }
        protected PairConstraint[] getOwnVariableMakers() { return new PairConstraint[0]; }
        /**
         * Spatial is the default frame, yet the Coupled feature still reports the material
         * coordinates X, Y, Z in the multiphysics test.
         */
        public FrameType getDefaultFrameType() { return FrameType.spatial; }
    }

    static final IApplModeCreator VARIANTS = new IApplModeCreator() {
        public ApplModeID[] registerApplModeIDs(TYPE type) {
            // PoissonV limits itself to 2D and 3D; the three multiphysics entries list their
            // contained interface IDs, and Empty lists none, which initialisation refuses.
            return new ApplModeID[] {
                new ApplModeID("PoissonV", "Poisson_v", "pv", new SDimType[] {SDimType.TWOD, SDimType.THREED}, null, null),
                new ApplModeID("PoissonF", "Poisson_flux", "pf", null, null, null),
                new ApplModeID("PoissonC", "Poisson_clean", "pc", null, null, null),
                new ApplModeID("Multi", "Multiphysics", "mp", null, new String[] {PoissonCreator.ID, "PoissonV"}, null),
                new ApplModeID("MultiAxis", "Multiphysics", "mp", null, new String[] {PoissonCreator.ID, "PoissonF"}, null),
                new ApplModeID("Empty", "Empty_multiphysics", "em", null, new String[0], null)};
        }

        public IApplMode create(ApplModeID id) {
            String name = id.getID();
            // The field is picked by suffix: V gives v, F gives w, anything else q. For example
            // PoissonC ends in neither, so it gets field q with flux false and clean true.
            String field = name.endsWith("V") ? "v" : name.endsWith("F") ? "w" : "q";
            // Any ID starting with Poisson becomes a VariantMode; every other ID becomes a
            // MultiMode.
            return name.startsWith("Poisson") ? new VariantMode(field, name.endsWith("F"), name.endsWith("C")) : new MultiMode();
        }
    };

    static {
        // Runs when the class is loaded, before any test, so that create by string works in every
        // test method.
        register();
        ApplModeCreatorManager.register(CREATOR);
        ApplModeCreatorManager.register(VARIANTS);
    }

    @Test
    void j1_hostCreatesAndInitialisesTheInterface() {
        Model model = twoSquares(new Model("comp1"));
        // The host's order of calls: create by ID, make the physics node, then initialize, init
        // fields, init props and init features.
        IApplMode app = ApplModeCreatorManager.create(PoissonCreator.ID);
        Physics physics = model.physics().create("poi", app, "geom1");
        app.initialize(model, "geom1", physics, new ArrayList<IApplMode>());
        app.initFields();
        app.initProps();
        app.initFeatures();

        assertEquals(SDimType.TWOD, app.getSDimType());
        assertEquals(2, app.getSDimMax());
        assertEquals("poi", physics.identifier());
        assertArrayEquals(new String[] {"u"}, app.getFieldIDs());
        assertArrayEquals(new String[] {"ShapeProperty", "freq", "StudyStep"}, app.getPropNames());
        AbstractPhysicsProp shape = (AbstractPhysicsProp) app.getProp("ShapeProperty");
        // The shape order of u accepts the values 1 to 5.
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5"}, shape.getSpec("order_u").getValidValues(null));
        assertArrayEquals(new String[] {PoissonFeature.NAME, "init", "Continuity", "WeakContribution", "InteriorBoundaryContribution",
                                        "WeakConstraint", "PointwiseConstraint", "GlobalEquations", "GlobalConstraint",
                                        "WeakGlobalContribution", "Discretization"}, app.getFeatureNames());
        // a second interface of the same kind gets a unique identifier; its nodes keep the order of creation, and
        // its field node is tagged by the field ID
        PropFeature step = model.study().create("std1").feature().create("st1", ComAnalysisID.Stationary.id());
        // The flag is set before the second interface starts, so the check after it shows that
        // starting another interface leaves it true.
        step.set("showGeometricNonlinearity", true);
        Physics second = start(model, "geom1", "poi2", ApplModeCreatorManager.create(PoissonCreator.ID));
        assertEquals("poi2", second.identifier());
        // the study steps keep showing the geometric nonlinearity option
        assertTrue(step.getBoolean("showGeometricNonlinearity"));
        // The second interface's property nodes are tagged by the property names, and its field
        // node is tagged u.
        assertArrayEquals(new String[] {"ShapeProperty", "freq", "StudyStep"}, second.prop().tags());
        assertArrayEquals(new String[] {"u"}, second.field().tags());

        Model axial = twoSquares(new Model("comp1"));
        axial.geom("geom1").setAxisymmetric(true);
        IApplMode refused = ApplModeCreatorManager.create(PoissonCreator.ID);
        Physics onAxis = axial.physics().create("poi", refused, "geom1");
        // The example interface is refused at initialize on an axisymmetric geometry, after its
        // physics node was already created.
        assertEquals("The_physics_interface_does_not_support_the_spatial_dimension", assertThrows(FlException.class,
                () -> refused.initialize(axial, "geom1", onAxis, new ArrayList<IApplMode>())).getMessage());
    }

    @Test
    void j2_defaultFeaturesAreLockedAndMatchTheirDomainTypes() {
        Model model = twoSquares(new Model("comp1"));
        // PoissonF gives field w, the boundary feature Flux, its extra locked node and a symmetry
        // feature of its own.
        Physics physics = start(model, "geom1", "pf", ApplModeCreatorManager.create("PoissonF"));
        BaseApplMode mode = (BaseApplMode) physics.getApp();

        // the boundary feature gets a pair wrapper, placed before the default features
        assertEquals(Arrays.asList(PoissonFeature.NAME, "Flux", "PairFlux", "init"), Arrays.asList(mode.getFeatureNames()).subList(0, 4));
        // The wrapper of the boundary feature Flux is named PairFlux.
        assertTrue(mode.getFeature("PairFlux") instanceof PairWrapper);
        // EXTGEOM is covered by EXTERIOR, from which it derives
        assertArrayEquals(new String[] {
            "pe1 PoissonModel edim 2 default [noremove, nodeactivate] [GEOMETRY] [1, 2] locked",
            "flux1 Flux edim 1 default [noremove, nodeactivate] [EXTERIOR, INTERIOR] [1, 2, 3, 4, 5, 6, 7] locked",
            "init1 init edim 2 default [noremove, nodeactivate] [ACTIVE] [1, 2] locked",
            "flux2 Flux edim 1 [nodeactivate] [EXTERIOR, INTERIOR, PAIR] [] locked"}, describeAll(physics));
        // the initial-values feature: one parameter per field, 0 by default
        assertTrue(mode.getFeature("init") instanceof HeatFeature);
        // The init parameter is named after the field w, and its default is a 1x1 array holding 0.
        assertArrayEquals(new String[][] {{"0"}}, physics.feature("init1").getSpec("w").getDefault());

        // Swaps the domain default PoissonModel for WeakContribution: weak1 takes the first
        // position with the same flags, match and locked selection, and the count stays 4, so the
        // old node was removed and not kept beside it.
        mode.replaceDefaultFeature(physics, 2, PoissonFeature.NAME, "WeakContribution");
        assertEquals("weak1 WeakContribution edim 2 default [noremove, nodeactivate] [GEOMETRY] [1, 2] locked",
                     describe(physics.feature().get(0)));
        assertEquals(4, physics.feature().size());

        // with no feature of its own there, the symmetry axis gets the symmetry feature
        Model axial = twoSquares(new Model("comp1"));
        axial.geom("geom1").setAxisymmetric(true);
        // PoissonC starts on the axisymmetric geometry that the example interface refused, and
        // having no symmetry feature of its own, gets AxialSymmetry as its second node, on axis
        // boundary 1.
        assertEquals("axi1 AxialSymmetry edim 1 default [noremove, nodeactivate] [SYMMETRYAXIS] [1] locked",
                     describeAll(start(axial, "geom1", "pc", ApplModeCreatorManager.create("PoissonC")))[1]);
    }

    @Test
    void j19_multiphysicsInterfaceMergesItsSubInterfaces() {
        Model model = twoSquares(new Model("comp1"));
        GeomSequence geom = model.geom("geom1");
        // A material frame with coordinates X, Y, Z is set before the interface starts; the
        // Coupled feature picks up these names.
        geom.setFrame(FrameType.material, new Frame(model, "material1", geom).coord(new String[] {"X", "Y", "Z"}));
        Physics physics = start(model, "geom1", "mp", ApplModeCreatorManager.create("Multi"));
        MultiphysicsMode mode = (MultiphysicsMode) physics.getApp();

        // The sub-interface IDs follow the Multi registration, the space types come from
        // PoissonV's 2D and 3D, and the fields are u from the example and v from PoissonV.
        assertArrayEquals(new String[] {PoissonCreator.ID, "PoissonV"}, physics.getApplmodeIDs());
        assertArrayEquals(new SDimType[] {SDimType.TWOD, SDimType.THREED}, mode.supportedSDim());
        assertArrayEquals(new String[] {"u", "v"}, mode.getFieldIDs());
        assertArrayEquals(new AnalysisID[] {ComAnalysisID.Stationary}, mode.getValidAnalysisTypes());

        // the feature both sub-interfaces have becomes one composite feature with the parameters merged
        ApplFeatureBase merged = mode.getFeature(PoissonFeature.NAME);
        assertTrue(merged instanceof CompositeApplFeature);
        // The merged feature is allowed on domains only, at edim 2.
        assertArrayEquals(new int[] {2}, merged.getAllowedEDims(mode, 2));
        assertArrayEquals(new String[] {PoissonFeature.C, PoissonFeature.F, "StudyStep"}, merged.getParamNames());
        // the initial values of all fields of the sub-interfaces
        assertArrayEquals(new String[] {"u", "v", "StudyStep"}, mode.getFeature("init").getParamNames());
        assertArrayEquals(new String[] {
            "pe1 PoissonModel edim 2 default [noremove, nodeactivate] [GEOMETRY] [1, 2] locked",
            "init1 init edim 2 default [noremove, nodeactivate] [ACTIVE] [1, 2] locked"}, describeAll(physics));

        // the interface's own material composite works in the material frame
        PhysicsFeature coupled = physics.feature().create("cpl1", "Coupled");
        // The Coupled node gets the same merged parameters as the merged PoissonModel feature.
        assertArrayEquals(new String[] {PoissonFeature.C, PoissonFeature.F, "StudyStep"}, coupled.params());
        assertArrayEquals(new String[] {"X", "Y", "Z"}, mode.getFeature("Coupled").getValueSpecs(coupled)[0].getCoordNames());

        // a sub-interface with its own symmetry feature makes the axisymmetric multiphysics feature
        MultiphysicsFeatureSet features = (MultiphysicsFeatureSet) mode.getApplModeFactory().getFeatureFactory(mode);
        // For Multi, where neither sub-interface has a symmetry feature of its own, the factory
        // gives the standard AxialSymmetry.
        assertSame(AxialSymmetry.class, features.symmetryFeature(mode).getClass());
        MultiphysicsMode withAxis = (MultiphysicsMode) ApplModeCreatorManager.create("MultiAxis");
        // MultiAxis is only initialised and given fields, with no props or features, before
        // symmetryFeature is asked of it.
        withAxis.initialize(model, "geom1", model.physics().create("mpa", withAxis, "geom1"), new ArrayList<IApplMode>());
        withAxis.initFields();
        // The factory obtained from mode is asked again with withAxis as its argument, and gives a
        // different kind of feature for it.
        ApplFeatureBase axi = features.symmetryFeature(withAxis);
        assertTrue(axi instanceof AxisymmetricMultiphysicsFeature);
        assertEquals("AxisFlux", axi.getName());
        assertArrayEquals(new SDimType[] {SDimType.AXI2D, SDimType.AXI1D}, axi.getSDimTypes());

        IApplMode empty = ApplModeCreatorManager.create("Empty");
        Physics emptyPhysics = model.physics().create("em", empty, "geom1");
        // Empty lists no contained IDs, so initialize throws a PhysicsAPIException.
        assertEquals("A_multiphysics_interface_must_have_at_least_one_containing_physics", assertThrows(PhysicsAPIException.class,
                () -> empty.initialize(model, "geom1", emptyPhysics, new ArrayList<IApplMode>())).getMessage());
    }

    /** Each sub-interface's domain feature writes the equation of its own field, on the domains of the feature. */
    @Test
    void j19_multiphysicsInterfaceBuildsOneEquationPerField() {
        Model model = twoSquares(new Model("comp1"));
        // Building the model fills model.weak() with the equations that the loop reads.
        buildStationary(model, start(model, "geom1", "mp", ApplModeCreatorManager.create("Multi")));
        List<String> tested = new ArrayList<String>();
        for (Weak weak : model.weak()) {
            // Only the first equation of each weak node is read; its tail from the last "test("
            // names the tested field, and entities at dimension 2 are its domains.
            String equation = weak.getEquations().get(0);
            tested.add(equation.substring(equation.lastIndexOf("test(")) + " on " + Arrays.toString(weak.selection().entities(2)));
        }
        // A null comparator sorts by natural order, so the result doesn't depend on the order of
        // the weak nodes.
        tested.sort(null);
        assertEquals("[test(root.comp1.u))) on [1, 2], test(root.comp1.v))) on [1, 2]]", tested.toString());
    }

    @Test
    void j19_mergingExistingInterfacesTakesOverTheirNodes() {
        Model model = twoSquares(new Model("comp1"));
        Physics poi = start(model, "geom1");
        Physics pv = start(model, "geom1", "pv", ApplModeCreatorManager.create("PoissonV"));
        // A non-default PoissonModel node pe2 with f set to 5; after the merge it shows up in the
        // merged interface.
        poi.feature().create("pe2", PoissonFeature.NAME).set(PoissonFeature.F, "5");

        IApplMode multi = ApplModeCreatorManager.create("Multi");
        Physics mp = model.physics().create("mp", multi, "geom1");
        // The example interface and a second example interface don't match Multi's combination of
        // the example and PoissonV, so initialize refuses them.
        List<IApplMode> wrong = Arrays.asList(poi.getApp(), start(model, "geom1", "poi2", ApplModeCreatorManager.create(PoissonCreator.ID)).getApp());
        assertEquals("The_merged_physics_interfaces_is_not_a_valid_combination_for_this_multiphysics_interface",
                assertThrows(FlException.class, () -> multi.initialize(model, "geom1", mp, wrong)).getMessage());
        // poi2 is removed so that, after the merge, the tag check sees only mp.
        model.physics().remove("poi2");

        // The host's chain for a merge, with the existing interfaces passed in and setDefaultProp
        // called last.
        multi.initialize(model, "geom1", mp, new ArrayList<IApplMode>(Arrays.asList(poi.getApp(), pv.getApp())));
        multi.initFields();
        multi.initProps();
        multi.initFeatures();
        mp.createFieldsAndProps();
        multi.setDefaultProp(multi.getApplModeID(), mp);
        // the non-default feature is copied with its values, the sub-interfaces' nodes give way to the new one
        assertArrayEquals(new String[] {"mp"}, model.physics().tags());
        // The copied node comes back tagged pe21 and keeps its value f=5.
        assertEquals("pe21 " + PoissonFeature.NAME + " f=5", mp.feature().get(0).tag() + " " + mp.feature().get(0).getApplfeatureID()
                + " f=" + mp.feature().get(0).getString(PoissonFeature.F));
        // PoissonV's mode now points at the merged physics node through getModelApplMode.
        assertSame(mp, ((BaseApplMode) pv.getApp()).getModelApplMode());
    }

    @Test
    void j21_studiesAndStudyStepSettings() {
        Physics physics = start(twoSquares(new Model("comp1")), "geom1");
        BaseApplMode app = (BaseApplMode) physics.getApp();
        IPhysicsStudies studies = app.getPhysicsStudies();
        assertEquals(1, studies.getSupportedStudies().length);
        assertEquals("Stationary", studies.getSupportedStudies()[0].name());
        // The Stationary study has one step, whose analysis is Stationary.
        assertEquals(1, studies.getPhysicsStudy("Stationary").length);
        assertSame(ComAnalysisID.Stationary, studies.getPhysicsStudy("Stationary")[0].getAnalysisID());

        // the study-step settings of the interface and of every feature
        AbstractPhysicsProp studyStep = app.getProp("StudyStep");
        // On the interface the StudyStep setting defaults to 0 and is read-only; on the feature it
        // is hidden instead.
        assertArrayEquals(new String[][] {{"0"}}, studyStep.getSpec("StudyStep").getDefault());
        assertTrue(((AnnotationView) studyStep.getSpec("StudyStep").annotate()).isReadOnly());
        ApplFeatureBase feature = app.getFeature(PoissonFeature.NAME);
        assertTrue(((AnnotationView) feature.getSpec("StudyStep").annotate()).isHidden());
        for (AbstractApplFeature settings : new AbstractApplFeature[] {studyStep, feature}) {
            // Both the property and the feature carry a hidden EquationSection that targets
            // StudyStep and is activated by EquationForm with form Automatic.
            ActiveSpecImpl section = (ActiveSpecImpl) settings.getActiveSpec("EquationSection");
            assertArrayEquals(new String[] {"StudyStep"}, section.getTargetParams());
            assertTrue(section.getAnnotations().isHidden());
            assertArrayEquals(new String[] {"EquationForm:form=Automatic"}, ParamRegistryTest.describe(section.getActivatedBy()));
        }

        PhysicsStudies own = new PhysicsStudies(app);
        // Steps can't be added to a study before addStudy has added it; the exception message
        // names the study.
        assertEquals("Study 'Eigenvalue' is not added to the list of studies.",
                     assertThrows(RuntimeException.class, () -> own.addStudySteps("Eigenvalue", ComAnalysisID.Eigenvalue)).getMessage());
        // addStudy returns the handler, so the steps chain on, and two steps are recorded for
        // Eigenvalue.
        own.addStudy(ComAnalysisID.Eigenvalue).addStudySteps("Eigenvalue", ComAnalysisID.Stationary, ComAnalysisID.Eigenvalue);
        assertEquals(2, own.getPhysicsStudy("Eigenvalue").length);
        // The supported studies list Stationary first and then the added Eigenvalue.
        assertArrayEquals(new String[] {"Stationary", "Eigenvalue"},
                          Arrays.stream(own.getSupportedStudies()).map(ResourceDataBase::name).toArray(String[]::new));

        // an interface whose hooks make a cleanup handler offers no studies
        IApplMode clean = start(twoSquares(new Model("comp1")), "geom1", "pc", ApplModeCreatorManager.create("PoissonC")).getApp();
        assertEquals(0, clean.getPhysicsStudies().getSupportedStudies().length);
    }

    /** A designer provider skipping the example interface. */
    static class Provider extends AbstractApplModeCreatorProvider {
        public ApplModeID[] registerApplModeIDs(TYPE type) {
            // The example interface's ID first, then PoissonV; skipIdentifier drops the first.
            return new ApplModeID[] {CREATOR.registerApplModeIDs(type)[0], VARIANTS.registerApplModeIDs(type)[0]};
        }

        public IApplMode create(ApplModeID id) { return ApplModeCreatorManager.create(id.getID()); }
        /**
         * The skip is decided by the ID alone, whatever the link type.
         */
        protected boolean skipIdentifier(LnkConstrPropContainer.LINK_TYPE type, String id) { return id.equals(PoissonCreator.ID); }
        protected String providerId() { return "test"; }
        public String getProviderDescription() { return "Test"; }
    }

    /**
     * Two IDs are registered and one is skipped, so exactly one identifier is left.
     */
    @Test
    void interfaceIdentifiersOfAProviderLeaveNoGaps() {
        // a skipped identifier used to leave a null entry
        assertArrayEquals(new String[] {"PoissonV"}, new Provider().getIdentifiers(LnkConstrPropContainer.LINK_TYPE.INTERFACE));
    }
}
