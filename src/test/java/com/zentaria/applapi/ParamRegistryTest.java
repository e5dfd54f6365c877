/*
 * Checks how parameter specs are declared and combined for interface features. A listener's
 * lifecycle methods fill a ParamRegistry with scalars, groups, valid values, licence needs,
 * defaults and activators, and the feature then exposes these as specs. Other tests drive
 * ParamRegistry and ParamMergeDB directly to cover duplicate names, group membership, merging and
 * the rules for combining group activators. The util activator classes are tested against a
 * started Physics. ConductionSettings and ConductionMode add a material setting to the example
 * interface for these checks.
 */
package com.zentaria.applapi;

import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.applapi.util.ApplModeActivator;
import com.zentaria.applapi.util.ExcludingParamActivator;
import com.zentaria.applapi.util.FrameConsistencyActivator;
import com.zentaria.applapi.util.SDimActivator;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.DuplicateParameterException;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.license.LicenseType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3: parameter specs, ParamRegistry groups and duplicates, ParamMergeDB, group activation and util/ activators. */
class ParamRegistryTest {

    @BeforeAll
    static void registerCreator() {
        register();
    }

    /** Settings as an interface author writes them: a material model choice and a conductivity activated by it. */
    static class ConductionSettings implements ApplModeListener {
        /**
         * Read in onUpdate, so clearing it and refreshing the feature narrows the valid values of
         * model.
         */
        boolean anisotropicAllowed = true;

        public void onStart(ParamRegistry pr, BaseApplMode mode) {
            // Declares the three scalars that the other methods refer to; the first test finds
            // them in this order, ahead of StudyStep.
            pr.addScalar("model", "Material_model");
            pr.addScalar("k", "Thermal_conductivity");
            pr.addScalar("k_mat", "Material_k");
        }

        public void onStop(ParamRegistry pr, BaseApplMode mode) {
            // The group names only model and k; the first test shows k_mat placed in it ahead of
            // k.
            pr.addGroup2("Material", new String[] {"model", "k"});
        }

        public void onUpdate(ParamRegistry pr, BaseApplMode mode) {
            // Two rows: the values, then their display names in the same order.
            pr.addValidValues2("model", anisotropicAllowed
                    ? new String[][] {{"iso", "aniso"}, {"Isotropic", "Anisotropic"}} : new String[][] {{"iso"}, {"Isotropic"}});
            // Only aniso needs the HEAT licence, so iso has no requirements and
            // getLicenseRequirements returns null for it.
            pr.setLicenseRequirements4("model", "aniso", new LicenseType("HEAT"));
        }

        public void onCreate(ParamRegistry pr, BaseApplMode mode) {
            pr.setDefault2("model", "iso");
            pr.setDefault2("k", "1[W/(m*K)]");
        }

        public void onRemove(ParamRegistry pr, BaseApplMode mode) {
            // k is active only while model is iso; the activator names no prop, which describe
            // prints as ":model=iso".
            pr.addActivator("k", "model", new String[] {"iso"}, false);
        }
    }

    /** The example interface whose domain feature also has the conduction settings. */
    static class ConductionMode extends PoissonMode {
        @Override
        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                @Override
                protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
                    return new PoissonFeatures() {
                        @Override
                        protected ApplFeatureBase[] createFeatures(BaseApplMode m) {
                            // The nested factory overrides make the interface's domain feature a
                            // PoissonFeature with an extra listener.
                            return new ApplFeatureBase[] {new PoissonFeature(m) {
                                @Override
                                protected ApplModeListener[] createDefaultFeatures() {
                                    // The feature keeps itself as a listener and adds
                                    // ConductionSettings after it.
                                    return new ApplModeListener[] {this, new ConductionSettings()};
                                }
                            }};
                        }
                    };
                }
            };
        }
    }

    /** Each activator as "prop:param=value|value". */
    static String[] describe(ParamActivator[] activators) {
        String[] r = new String[activators.length];
        for (int i = 0; i < r.length; i++) {
            // An empty prop name prints as nothing, so the result starts with ":".
            r[i] = activators[i].getPropName() + ":" + activators[i].getParamName() + "=" + String.join("|", activators[i].getParamValues());
        }
        return r;
    }

    @Test
    void j3_listenerPassesFillTheSpecsOfAFeature() {
        Physics physics = start(twoSquares(new Model("comp1")), "geom1");
        BaseApplMode mode = (BaseApplMode) physics.getApp();
        ConductionSettings settings = new ConductionSettings();
        // Wraps ConductionSettings in the test feature from LifecycleJobsTest, outside any
        // factory.
        ApplFeatureBase feature = new LifecycleJobsTest.TestFeature(mode, "Conduction", 0, settings);
        feature.addFeatures(mode);
        // Both calls must come before any spec is read below.
        feature.ensureSpecInitialized(mode);

        // StudyStep and the group EquationSection come from the feature itself, not from the
        // settings.
        assertArrayEquals(new String[] {"model", "k", "k_mat", "StudyStep"}, feature.getParamNames());
        assertArrayEquals(new String[] {"Material", "EquationSection"}, feature.getActiveGroups());
        // the material companion k_mat joins the group in front of k
        assertArrayEquals(new String[] {"model", "k_mat", "k"}, feature.getGroupMembers("Material"));
        assertArrayEquals(new String[] {"Material"}, feature.getSpec("k_mat").getGroups());
        ParamSpec choice = feature.getSpec("model");
        // Defaults are two-dimensional arrays; a scalar default is one row with one entry.
        assertArrayEquals(new String[][] {{"iso"}}, choice.getDefault());
        assertArrayEquals(new String[][] {{"1[W/(m*K)]"}}, feature.getSpec("k").getDefault());
        // Both values are offered while anisotropicAllowed is true.
        assertArrayEquals(new String[] {"iso", "aniso"}, choice.getValidValues(null));
        assertEquals("HEAT", choice.getLicenseRequirements("aniso")[0][0].toString());
        assertNull(choice.getLicenseRequirements("iso"));
        assertArrayEquals(new String[] {":model=iso"}, describe(feature.getSpec("k").getActivatedBy()));

        // refresh runs all passes again on a cleared registry
        settings.anisotropicAllowed = false;
        // Since the registry is cleared first, the repeated addScalar calls raise no duplicate
        // error; only the valid values of model change.
        feature.refresh(mode, physics);
        assertArrayEquals(new String[] {"model", "k", "k_mat", "StudyStep"}, feature.getParamNames());
        assertArrayEquals(new String[] {"iso"}, feature.getSpec("model").getValidValues(null));
    }

    /**
     * On the host's node: a value that needs a licence asks the licence stand-in, which refuses it; the study-step
     * setting, activated by a prop EquationForm this interface lacks, stays active.
     */
    @Test
    void j3_valueNeedingALicenceIsRefusedAndAMissingPropActivatesNothingAway() {
        ConductionMode app = new ConductionMode();
        // Gives the mode the ID registered by the example creator, so start can use it as poi.
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        PhysicsFeature pe1 = start(twoSquares(new Model("comp1")), "geom1", "poi", app).feature("pe1");
        // HEAT cannot be obtained here, so set throws and leaves model at its default iso.
        LicenseException refused = assertThrows(LicenseException.class, () -> pe1.set("model", "aniso"));
        assertEquals("Could_not_obtain_license_for#HEAT", refused.getMessage());
        assertEquals("iso", pe1.getString("model"));
        assertTrue(pe1.isActive("StudyStep"));
    }

    @Test
    void registryRejectsDuplicateNamesAndUnknownGroupMembers() {
        ParamRegistry reg = new ParamRegistry();
        reg.addScalar("k", "k");
        reg.addScalar("f", "f");
        reg.addGroup2("G", new String[] {"k"});
        // Declaring a parameter name a second time fails.
        assertTrue(assertThrows(DuplicateParameterException.class, () -> reg.addScalar("k", "again")).getMessage()
                .startsWith("The parameter 'k' already exists."));
        // A scalar cannot take a group's name either.
        assertEquals("The group 'G' already exists.",
                     assertThrows(DuplicateParameterException.class, () -> reg.addScalar("G", "G")).getMessage());
        // A group may list only members that already exist.
        assertEquals("The group member 'x' does not exist",
                     assertThrows(RuntimeException.class, () -> reg.addGroup2("H", new String[] {"x"})).getMessage());

        reg.addToGroup("G", "f");
        // The second call adds nothing; f is appended after k once.
        reg.addToGroup("G", "f");
        assertArrayEquals(new String[] {"k", "f"}, reg.getGroupMembers("G"));
        assertArrayEquals(new String[] {"G"}, reg.getSpec("f").getGroups());
        // addToGroup creates the missing group Extra and appends it to the group names.
        reg.addToGroup("Extra", "k");
        assertArrayEquals(new String[] {"G", "Extra"}, reg.getGroupNames());
        // Listed groups move to the front in the given order, unknown names are skipped, and the
        // rest keep their order.
        reg.reorderGroups(new String[] {"Extra", "missing"});
        assertArrayEquals(new String[] {"Extra", "G"}, reg.getGroupNames());
        // Only the registry's group order changes; k's own list still has G before Extra.
        assertArrayEquals(new String[] {"G", "Extra"}, reg.getSpec("k").getGroups());
    }

    @Test
    void mergeDbToleratesCompatibleDuplicatesAndMergesTheirNames() {
        ParamMergeDB db = new ParamMergeDB();
        db.addScalar("k", "k");
        // Unlike ParamRegistry, the merge database accepts a compatible duplicate scalar and an
        // identical duplicate group.
        db.addScalar("k", "k of a second interface");
        db.addGroup2("G", new String[] {"k"});
        db.addGroup2("G", new String[] {"k"});
        // After the duplicates, getCounts reports four entries, each 1.
        assertArrayEquals(new int[] {1, 1, 1, 1}, db.getCounts());
        assertEquals("The_parameter_X_already_exists_and_is_incompatible_with_the_added_parameter#k",
                     assertThrows(DuplicateParameterException.class, () -> db.addSpec("k", new BooleanSpec("k"))).getMessage());

        // merging: a new group also takes the parameters and groups met twice
        db.addScalar("f", "f");
        assertArrayEquals(new String[] {"f"}, db.addGroup2("Plain", new String[] {"f"}).getTargetParams());
        db.setMerging(true);
        // With merging on, a new group's targets add k and G, each declared twice, after its own
        // member f; without merging, Plain targets only f.
        assertArrayEquals(new String[] {"f", "k", "G"}, db.addGroup2("Merged", new String[] {"f"}).getTargetParams());
        // k now lists Merged as well as G.
        assertArrayEquals(new String[] {"G", "Merged"}, db.getSpec("k").getGroups());
    }

    @Test
    void groupActivatorsMergeValuesDropImpliedOnesAndReachTheMembers() {
        ParamRegistry reg = new ParamRegistry();
        for (String name : new String[] {"model", "c", "a", "b"}) {
            reg.addScalar(name, name);
        }
        reg.addGroup2("G", new String[] {"a", "b"});
        // H contains G, so activators on H also reach a and b.
        reg.addGroup2("H", new String[] {"G"});
        // c is active only when model is x.
        reg.addActivator("c", "model", new String[] {"x"}, false);

        reg.addActivator("G", "model", new String[] {"x"}, false);
        // Two activators on the same parameter, neither naming a prop, merge into one that carries
        // both values.
        reg.addActivator("G", "model", new String[] {"y"}, false);
        ActiveSpecImpl g = (ActiveSpecImpl) reg.getActiveSpec("G");
        assertArrayEquals(new String[] {":model=x|y"}, describe(g.getActivatedBy()));
        // Members of G inherit its activator.
        assertArrayEquals(new String[] {":model=x|y"}, describe(reg.getSpec("a").getActivatedBy()));

        // c is only active for model = x, so "c = on" implies that part of the group's condition
        reg.addActivator("G", "c", new String[] {"on"}, false);
        // Because c is only active for model x, c=on already implies model=x, so x is dropped from
        // the model activator, leaving y.
        assertArrayEquals(new String[] {":model=y", ":c=on"}, describe(g.getActivatedBy()));
        // the other way round: an activator implied by an existing one is not added
        reg.addActivator("H", "c", new String[] {"on"}, false);
        // Not added to H, because c=on already implies model=x.
        reg.addActivator("H", "model", new String[] {"x"}, false);
        assertArrayEquals(new String[] {":c=on"}, describe(((ActiveSpecImpl) reg.getActiveSpec("H")).getActivatedBy()));
        // group activators reach the members of nested groups
        assertArrayEquals(new String[] {":model=x|y", ":c=on"}, describe(reg.getSpec("b").getActivatedBy()));

        // Clears the activators of G only.
        reg.clearActivators2("G");
        assertEquals(0, g.getActivatedBy().length);
    }

    @Test
    void utilActivatorsTestTheirConditionOnTheModel() {
        Model model = twoSquares(new Model("comp1"));
        Physics physics = start(model, "geom1");
        PhysicsFeature pe = physics.feature("pe1");
        pe.set(PoissonFeature.C, "0");
        // Fulfilled when C has any value but 0.
        ParamActivator notZero = new ExcludingParamActivator(PoissonFeature.C, new String[] {"0"});
        assertFalse(notZero.fulfilled(physics, pe, 0));
        pe.set(PoissonFeature.C, "2");
        assertTrue(notZero.fulfilled(physics, pe, 0));
        // additional constraints must hold as well, also in copies
        notZero.addConstraints(new ParamActivator[] {new ParamActivator(PoissonFeature.F, new String[] {"5"})});
        assertFalse(notZero.copy().fulfilled(physics, pe, 0));
        pe.set(PoissonFeature.F, "5");
        assertTrue(notZero.copy().fulfilled(physics, pe, 0));

        // TWOD matches the two-squares model and THREED does not; the check also holds on the
        // ShapeProperty prop, not just on features.
        assertTrue(new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {2}).fulfilled(physics, pe, 0));
        assertFalse(new SDimActivator(new SDimType[] {SDimType.THREED}, new int[] {2}).fulfilled(physics, pe, 0));
        assertTrue(new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {2}).fulfilled(physics, physics.prop("ShapeProperty"), 0));

        // Fulfilled for the first field tag of the interface it runs in.
        assertTrue(new ApplModeActivator(((BaseApplMode) physics.getApp()).getFieldTags()[0]).fulfilled(physics, pe, 0));

        GeomSequence geom = model.geom("geom1");
        FrameConsistencyActivator spatialMaterial = new FrameConsistencyActivator(false);
        geom.setFrame(FrameType.mesh, new Frame(model, "mesh1", geom));
        // Once a separate mesh frame is set, the false variant fails and the true variant holds;
        // after a material frame is also set, the false variant holds again.
        assertFalse(spatialMaterial.fulfilled(physics, pe, 0));
        assertTrue(new FrameConsistencyActivator(true).fulfilled(physics, pe, 0));
        geom.setFrame(FrameType.material, new Frame(model, "material1", geom));
        assertTrue(spatialMaterial.copy().fulfilled(physics, pe, 0));
    }
}
