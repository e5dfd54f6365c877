package com.zentaria.applapi.util;

import static com.zentaria.example.RunExample.start;
import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.FeatureFactory;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.variables.FeatureInputRegistry;
import com.zentaria.applapi.variables.PhysicalQuantityVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J16 (material and model inputs: parameters, pop-up values, the material or input a value comes from) and the
 * activators of util/ that J3 rests on ({@code ParamActivator.fulfilled}, true and false branches).
 * The caller's class is the example's Poisson interface, whose feature here also carries a material list, a
 * material parameter k, a temperature input T and the model inputs.
 */
public class MaterialInputTest {

    /** A material property, as an author's quantity catalogue would declare it. */
    public static class Conductivity implements IPhysicalQuantity {
        public String fieldName() { return "thermalconductivity"; }
        public String varName() { return "k"; }
        public String descr() { return "Thermal_conductivity"; }
        public int[] dimension() { return new int[] {1, 1, -3, 0, -1, 0, 0}; }
        public ParamSpec spec() { return new ScalarSpec(descr()); }
        public boolean isMaterialProp() { return true; }
        /**
         * Same ID means equal field names; null never matches.
         */
        public boolean hasSameID(IPhysicalQuantity other) { return other != null && fieldName().equals(other.fieldName()); }
        /** A quantity is known by its field name (material groups and input events are keyed by it). */
        @Override
        public String toString() { return fieldName(); }
    }

    /** The Poisson interface whose feature also takes material and model inputs. */
    static class InputMode extends PoissonMode {
        final MaterialResourceVariable k = new MaterialResourceVariable(new Conductivity());
        final PhysicalQuantityInput t = new PhysicalQuantityInput(PhysicalQuantityID.TEMPERATURE, null);
        final MaterialSelectionVar kappa = new MaterialSelectionVar(
                new NamedVariableDataBase("kappa", new PhysicalQuantityVariable(new Conductivity())), (String) null,
                new String[][] {});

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
                                protected ApplModeListener[] createDefaultFeatures() {
                                    // The feature stays in its own listener list, and the input
                                    // listeners follow it; the parameters tested below are
                                    // expected to come from them.
                                    return new ApplModeListener[] {this, new MaterialVariableSpec(), k, t, kappa,
                                            new ModelInputManager()};
                                }
                            }};
                        }
                    };
                }
            };
        }
    }

    private Model model;
    private GeomSequence geom;
    private MaterialModel def;
    private InputMode app;
    private Physics physics;
    private PhysicsFeature pe;

    /** The host's part: a 2D geometry, a material, the interface created and set going, a feature added. */
    @BeforeEach
    void createInterface() {
        model = new Model("comp1");
        geom = model.geom().create("geom1", "2");
        geom.setNEntities(4, 4, 1);
        Material mat = model.material().create("mat1");
        def = mat.propertyGroup().create("def");
        // The key must equal Conductivity.fieldName() for k to be found in this group.
        def.setSpec("thermalconductivity", new ScalarSpec("Thermal_conductivity"));
        def.set("thermalconductivity", "400");
        app = new InputMode();
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        physics = start(model, "geom1", "poi", app);
        // The feature is created after start, so its listeners see a running interface.
        pe = physics.feature().create("pe2", PoissonFeature.NAME);
    }

    private String[] popup(String param) {
        return pe.getSpec(param).getValidValues(pe);
    }

    private ParamActivator activatorOf(String param) {
        // Only the first activator of a parameter is read.
        return pe.getSpec(param).getActivatedBy()[0];
    }

    @Test
    void j16_materialAndModelInputParametersOfAFeature() {
        // defaults of the inputs
        assertEquals("dommat", pe.getString("materialList"));
        assertEquals("from_mat", pe.getString("k_mat"));
        assertEquals("userdef", pe.getString("T_src"));
        assertEquals("293.15[K]", pe.getString("T"));
        // pop-up values offered by the host
        assertArrayEquals(new String[] {"dommat", "mat1"}, popup("materialList"));
        assertArrayEquals(new String[] {"Domain_material", "#mat1 (mat1)"},
                pe.getSpec("materialList").getValidValueDescrs(pe));
        assertArrayEquals(new String[] {"from_mat", "userdef"}, popup("k_mat"));
        assertArrayEquals(new String[] {"userdef"}, popup("T_src"));
        // the material and its property group the value of k comes from
        List<Material> mats = PhysicsUtil.getMaterialsForInput(pe, app.k);
        assertEquals(1, mats.size());
        assertEquals("mat1", mats.get(0).tag());
        // assertSame requires the group itself to be returned, not an equal one.
        assertSame(def, PhysicsUtil.findMaterialModel(mats.get(0), pe, app.k));
        // a user-defined k comes from no material; the value k then shows (its activator)
        pe.set("k_mat", "userdef");
        // The list keeps one entry, but it is null.
        assertNull(PhysicsUtil.getMaterialsForInput(pe, app.k).get(0));
        assertTrue(activatorOf("k").fulfilled(physics, pe, 0));
    }

    @Test
    void j16_materialModelChosenFromTheSelectedMaterial() {
        assertEquals("userdef", pe.getString("kappa_mat"));
        pe.set("materialList", "mat1");
        assertArrayEquals(new String[] {"userdef", "def"}, popup("kappa_mat"));
        assertArrayEquals(new String[] {"User_defined", "#def (def)"}, pe.getSpec("kappa_mat").getValidValueDescrs(pe));
        pe.set("kappa_mat", "def");
        assertEquals("def", app.kappa.resolveMaterial(pe));
        assertSame(def, PhysicsUtil.findMaterialModel(model.material("mat1"), pe, app.kappa));
    }

    @Test
    void j16_inputOfferedByAnotherPhysicsIsPickedAndHidesTheSource() {
        VariableManager vm = (VariableManager) model.physics().getVarData();
        FeatureInputRegistry inputs = vm.getInputListeners();
        // This activator is fulfilled only while no other physics offers a temperature.
        ParamActivator undefined = activatorOf("T_src");
        assertTrue(undefined instanceof UndefinedVarActivator);
        assertNull(inputs.findValidValue(app.t, pe, null));
        assertTrue(undefined.fulfilled(physics, pe, 0));

        VariableInfo info = VariableInfo.expression(physics).id(PhysicalQuantityID.TEMPERATURE).description("Temperature");
        // An expression with the temperature ID offered by a physics becomes a candidate for
        // T_src.
        inputs.addEvent(new FeatureInputEvent(new SymbolicTensor("comp1.poi.Tin"), info, 2));
        // An offered input is listed ahead of userdef and is the one findValidValue picks.
        assertArrayEquals(new String[] {"comp1.poi.Tin", "userdef"}, popup("T_src"));
        assertEquals("comp1.poi.Tin", inputs.findValidValue(app.t, pe, null));
        assertFalse(undefined.fulfilled(physics, pe, 0));
        // the material parameter never matches an input of another physics
        assertNull(inputs.findValidValue(app.k, pe, null));
    }

    @Test
    void j16_modelInputsPressureDefaultsAndMaterialDependence() {
        assertEquals("1[atm]", pe.getString("minput_pressure"));
        assertEquals("1", pe.getString("RefPressureCheck"));
        assertEquals("1[atm]", pe.getString("pref"));
        // the reference-pressure check shows only while the pressure is not user defined (excluding activator)
        ParamActivator refCheck = activatorOf("RefPressureCheck");
        assertTrue(refCheck instanceof ExcludingParamActivator);
        // The check stays hidden while the pressure source keeps its default and shows once the
        // source points to another variable.
        assertFalse(refCheck.fulfilled(physics, pe, 0));
        pe.set("minput_pressure_src", "comp1.ht.p");
        assertTrue(refCheck.fulfilled(physics, pe, 0));
        // the temperature model input shows only when the material (through k) depends on temperature
        ParamActivator tInput = activatorOf("minput_temperature_src");
        assertFalse(tInput.fulfilled(physics, pe, 0));
        // Declaring a temperature input on the group is what makes the material depend on
        // temperature.
        def.input(new String[] {"temperature"});
        assertTrue(tInput.fulfilled(physics, pe, 0));
        assertTrue(new MaterialInputActivator(PhysicalQuantityID.TEMPERATURE).fulfilled(physics, pe, 0));
        assertFalse(new MaterialInputActivator(PhysicalQuantityID.PRESSURE).fulfilled(physics, pe, 0));
    }

    @Test
    void activatorsFulfilledOrNot() {
        // frames of a bare physics node: spatial = material = geometry = mesh until given frames of their own
        GeomSequence g2 = model.geom().create("geom2", "2");
        Physics bare = new Physics(model, "bare", null, "geom2");
        FrameConsistencyActivator spatialMaterial = new FrameConsistencyActivator(false);
        FrameConsistencyActivator allFrames = new FrameConsistencyActivator(true);
        PhysicsProp freq = physics.prop("freq");
        // With no frames set, the all-frames check fails.
        assertFalse(allFrames.fulfilled(bare, pe, 0));
        g2.setFrame(FrameType.mesh, new Frame(model, "mesh2", g2));
        assertFalse(spatialMaterial.fulfilled(bare, pe, 0));
        // Setting a mesh frame is enough for the all-frames check; the spatial/material check
        // still needs a material frame.
        assertTrue(allFrames.fulfilled(bare, freq, 0));
        g2.setFrame(FrameType.material, new Frame(model, "material2", g2));
        assertTrue(spatialMaterial.fulfilled(bare, pe, 0));

        // space dimension and entity dimension (the feature is on the 2D domains), with an added constraint
        assertTrue(new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {2}).fulfilled(physics, pe, 0));
        // A property node with no selection passes the 2D test as a feature does.
        assertTrue(new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {2}).fulfilled(physics, freq, 0));
        assertFalse(new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {1}).fulfilled(physics, pe, 0));
        assertFalse(new SDimActivator(new SDimType[] {SDimType.THREED}, new int[] {2}).fulfilled(physics, freq, 0));
        SDimActivator constrained = new SDimActivator(new SDimType[] {SDimType.TWOD}, new int[] {2});
        // The added constraint fails while F is 1 and passes once F is set to another value.
        constrained.addConstraints(new ParamActivator[] {new ExcludingParamActivator(PoissonFeature.F, new String[] {"1"})});
        assertFalse(constrained.fulfilled(physics, pe, 0));
        pe.set(PoissonFeature.F, "5");
        assertTrue(constrained.fulfilled(physics, pe, 0));

        // the interface's field u has one component; an added constraint can still veto
        ApplModeActivator hasField = new ApplModeActivator("u");
        assertTrue(hasField.fulfilled(physics, pe, 0));
        hasField.addConstraints(new ParamActivator[] {new ExcludingParamActivator(PoissonFeature.F, new String[] {"5"})});
        // copy() carries the added constraint, so the copy is vetoed once F is 5.
        assertFalse(hasField.copy().fulfilled(physics, pe, 0));
    }

    @Test
    void materialParameterNeedsAMaterialQuantity() {
        // Temperature is not a material property, so the constructor rejects it.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new MaterialResourceVariable(PhysicalQuantityID.TEMPERATURE));
        assertTrue(e.getMessage().contains("is not a valid material parameter"), e.getMessage());
    }
}
