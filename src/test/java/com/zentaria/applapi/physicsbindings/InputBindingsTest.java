package com.zentaria.applapi.physicsbindings;

import static com.zentaria.example.RunExample.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.FeatureFactory;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.util.MaterialInputTest.Conductivity;
import com.zentaria.applapi.util.MaterialResourceVariable;
import com.zentaria.applapi.util.MaterialVariableSpec;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.variables.ParamVariableData;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ScalarSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J15 (physicsbindings {@code InputVariables}, {@code MaterialParameterVariables}): the (value, selection) pieces the
 * variable manager computes for a material parameter and a feature input without the full-multiphysics licence.
 * The caller's class is the example's Poisson interface whose feature also takes a material parameter k and a
 * temperature input T, makes the variable k and offers its source f as a temperature Tin (as in MaterialInputTest,
 * whose quantity it uses).
 */
class InputBindingsTest {

    /**
     * k and t belong to the mode instance, so every feature this factory makes shares the same two
     * objects.
     */
    static class BindingMode extends PoissonMode {
        final MaterialResourceVariable k = new MaterialResourceVariable(new Conductivity());
        final PhysicalQuantityInput t = new PhysicalQuantityInput(PhysicalQuantityID.TEMPERATURE, null);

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
                                    return new ApplModeListener[] {this, new MaterialVariableSpec(), k, t};
                                }

                                @Override
                                public void updateModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
                                    // The Poisson variables come first. Then k is added, and Tin
                                    // is made from F's spec and value on the feature's selection,
                                    // announced as a temperature.
                                    super.updateModel(model, mode, feature);
                                    model.createMaterialVariable(k, feature, model.getVariableInfo());
                                    model.createSelectedVariable(new ParamVariableData("Tin", feature.getSpec(F)),
                                            model.createParamVariable(F, feature), feature.selection(),
                                            model.getVariableInfo().id(PhysicalQuantityID.TEMPERATURE).announce(true));
                                }
                            }};
                        }
                    };
                }
            };
        }
    }

    private static String pieces(VariableManager vars, String name) {
        List<String> out = new ArrayList<>();
        for (ValueSelection<String> v : vars.evaluateVariable(name)) {
            // Only domain entities (dimension 2) are printed, one "value on [domains]" per piece
            // in evaluation order. A null result would throw in the loop, which is why the null
            // check below calls evaluateVariable directly.
            out.add(v.value + " on " + Arrays.toString(v.selection.entities(2)));
        }
        return out.toString();
    }

    @Test
    void j15_materialParameterAndInputPiecesOfTheVariables() {
        register();
        Model model = twoSquares(new Model("comp1"));
        Material mat = model.material().create("mat1");
        // The material covers domain 1 only. Its conductivity depends on temperature, which is
        // declared as an input.
        mat.selection().geom("geom1", 2).set(new int[] {1});
        MaterialModel def = mat.propertyGroup().create("def");
        def.setSpec("thermalconductivity", new ScalarSpec("Thermal_conductivity"));
        def.set("thermalconductivity", "400*T/(293.15[K])");
        def.input(new String[] {"temperature"});
        BindingMode app = new BindingMode();
        // The mode ID has to be set before start, as in TestMode of SelectionAndNamesTest.
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        Physics physics = start(model, "geom1", "poi", app);
        PhysicsFeature pe1 = physics.feature("pe1");
        PhysicsFeature pe2 = physics.feature().create("pe2", PoissonFeature.NAME);
        pe2.selection().set(new int[] {1});
        pe2.set(PoissonFeature.F, "5");
        // pe1 keeps domain 2 and source 1, and takes a user-defined k of 200. pe2 covers domain 1
        // with source 5.
        pe1.set("k_mat", "userdef");
        pe1.set("k", "200");
        VariableManager vars = buildStationary(model, physics);

        // pe1 (domain 2) has its own k; pe2 (domain 1) takes k from the materials, as the material parameter the host
        // resolves: splitting it into each material's value takes the full-multiphysics licence, which is refused
        assertFalse(model.physics().getVarData().isFullMultiphysics());
        assertEquals("[200 on [2], material.parameter.k on [1]]", pieces(vars, "root.comp1.poi.k"));
        // Without the licence no per-material temperature input is made for pe2.
        assertNull(vars.evaluateVariable("root.comp1.poi.pe2.minput_temperature"));
        // each feature offers its source as the temperature Tin on its domains
        assertEquals("[1 on [2], 5 on [1]]", pieces(vars, "root.comp1.poi.Tin"));

        // Once both features take k from the materials, the two pieces stay apart per feature, and
        // no exceptions may be recorded.
        pe1.set("k_mat", "from_mat");
        vars = buildStationary(model, physics);
        assertEquals("[material.parameter.k on [2], material.parameter.k on [1]]", pieces(vars, "root.comp1.poi.k"));
        assertTrue(vars.getExceptions().isEmpty());
    }
}
