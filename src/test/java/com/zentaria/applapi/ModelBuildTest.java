/*
 * Checks what building a model for a study step writes into a Model. Each test starts the example
 * Poisson interface on two unit squares, builds through the RunExample helpers or a
 * VariableBuilder made by hand, and then reads back shape functions, fields, initial values, weak
 * equations, integration rules and elements. Variables are evaluated through the resulting
 * VariableManager. register() runs once for the class, and every test makes its own Model, so
 * tests share no model state.
 */
package com.zentaria.applapi;

import static com.zentaria.example.RunExample.build;
import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonFeature;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.ElemFeature;
import com.zentaria.model.internal.Element;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.IntRuleFeature;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.MultigridLevel;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Weak;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5: building the model for a study step (IApplMode/IApplFeature.multiphysics through VariableBuilder), and its rules. */
public class ModelBuildTest {

    @BeforeAll
    static void registerCreator() {
        // Runs once before every test of the class, since each test uses the example interface set
        // up by this registration.
        register();
    }

    /** The example's Poisson interface "poi" on two unit squares, with a second feature pe2 on domain 1 whose source is f. */
    static Physics withSecondFeature(Model model, String f) {
        Physics ph = start(twoSquares(model), "geom1");
        PhysicsFeature pe2 = ph.feature().create("pe2", PoissonFeature.NAME);
        // pe2 takes domain 1, so the default feature is left only on domain 2; the first test sees
        // this as Q being 1 on [2] and f on [1].
        pe2.selection().set(new int[] {1});
        pe2.set(PoissonFeature.F, f);
        return ph;
    }

    /** value [entities]; per (value, selection) pair. */
    public static String text(List<ValueSelection<String>> values) {
        StringBuilder b = new StringBuilder();
        for (ValueSelection<String> v : values) {
            b.append(v.value).append(' ');
            // A null selection prints "-". Otherwise only the entities at the selection's first
            // listed dimension are printed, giving entries such as "5 [1];".
            b.append(v.selection == null ? "-" : Arrays.toString(v.selection.entities(v.selection.dimension()[0])));
            b.append(';');
        }
        return b.toString();
    }

    private static StudyFeature step(Model model, String type) {
        // uniquetag gives each call a fresh study tag, so one model can hold several studies, as
        // j5_builderIsEnabledPerStudyStep needs. The step inside is always st1.
        return (StudyFeature) model.study().create(model.study().uniquetag("std")).feature().create("st1", type);
    }

    /** The strings at the positions of an element field, per position. */
    private static String entries(ElemFeature field) {
        List<String> out = new ArrayList<String>();
        for (ElemFeature e : field.pos()) {
            List<String> in = new ArrayList<String>();
            for (ElemFeature x : e.pos()) {
                in.add(x.getValue());
            }
            // A position with its own value prints that value; otherwise it prints the list of its
            // nested values, such as "[comp1.u]" in the integration test.
            out.add(e.getValue() != null ? e.getValue() : in.toString());
        }
        return out.toString();
    }

    @Test
    public void j5_poissonModelIsBuiltForAStationaryStep() {
        Model model = new Model("comp1");
        Physics ph = withSecondFeature(model, "5");
        VariableManager vm = buildStationary(model, ph);
        // A clean build leaves no exceptions on the variable manager.
        assertEquals(0, vm.getExceptions().size());

        assertEquals(1, model.shape().size());
        ShapeFeature lagrange = model.shape("shape1").feature().get("shfun1");
        // One Lagrange shape function, for u, covering both domains.
        assertEquals("shlag", lagrange.eClass().getName());
        assertArrayEquals(new String[] {"comp1.u"}, lagrange.getFieldVars());
        assertArrayEquals(new int[] {1, 2}, lagrange.selection().entities(2));
        assertEquals("u", model.field("field1").field());
        // The initial value of u is 0.
        assertEquals("{root.comp1.u=0}", model.init().iterator().next().getProperties().toString());

        // Minus the dot product of the gradient of u with the gradient of its test function, with
        // a zero third component in 2D, scaled by 1.
        String grad = "((-(((root.comp1.ux)*(test(root.comp1.ux))+(root.comp1.uy)*(test(root.comp1.uy))+(0)*(0))*(1))))";
        Weak own = model.weak().get("weak1");
        // weak1, on domain 2, adds the source term Q times the test function of u; weak2 holds the
        // equation on domain 1.
        assertEquals(Arrays.asList(grad + "+((root.comp1.poi.Q)*(test(root.comp1.u)))"), own.getEquations());
        assertArrayEquals(new int[] {2}, own.selection().entities(2));
        assertArrayEquals(new int[] {1}, model.weak().get("weak2").selection().entities(2));
        // Order 4 at the default shape order; after order_u is set to 1, the second test finds
        // order 2.
        assertEquals(4, model.intRule("intrule1").feature().iterator().next().order());

        assertEquals("root.comp1.u [1, 2];", text(vm.evaluateVariable("root.comp1.u")));
        // Q is 1 on domain 2, from the default feature, and 5 on domain 1, from pe2.
        assertEquals("1 [2];5 [1];", text(vm.evaluateVariable("root.comp1.poi.Q")));
    }

    /** A default feature overridden on all its domains writes nothing; a rebuild at another order keeps one rule. */
    @Test
    public void j5_shadowedFeatureWritesNothingAndARebuildReplacesTheIntegrationRule() {
        Model model = new Model("comp1");
        Physics ph = withSecondFeature(model, "5");
        PhysicsFeature pe3 = ph.feature().create("pe3", PoissonFeature.NAME);
        // With pe2 on domain 1 and pe3 on domain 2, the default feature keeps no domain.
        pe3.selection().set(new int[] {2});
        pe3.set(PoissonFeature.F, "7");
        buildStationary(model, ph);
        // Only pe2 and pe3 write weak nodes.
        assertEquals(2, model.weak().size());
        assertEquals("5 [1];7 [2];", text(((VariableManager) model.physics().getVarData()).evaluateVariable("root.comp1.poi.Q")));

        // Lowering the shape order changes the integration order; the rebuild replaces the rule
        // instead of adding a second one.
        ph.prop("ShapeProperty").set("order_u", "1");
        buildStationary(model, ph);
        assertEquals(1, model.intRule().size());
        assertEquals(2, model.intRule().get(0).feature().iterator().next().order());
    }

    @Test
    public void j5_globalWeakAndExpressionNodesAreReused() {
        Model model = new Model("comp1");
        // A builder with a null study step, driven directly without a full build.
        VariableBuilder builder = new VariableBuilder(model, null, start(twoSquares(model), "geom1"));
        VariableInfo info = builder.getVariableInfo();
        Weak first = builder.createWeak("a", null, info);
        // Equations with a null selection go to one global weak node and are appended in call
        // order.
        assertSame(first, builder.createWeak("b", null, info));
        assertEquals(1, model.weak().size());
        assertEquals(Arrays.asList("a", "b"), first.getEquations());
        assertTrue(first.selection().isGlobal());
        // A null selection likewise maps to one shared expression node.
        Expr expr = builder.getExpression(null, info);
        assertSame(expr, builder.getExpression(null, info));
    }

    @Test
    public void j5_integrationVariableKeepsItsSlotInTheElement() {
        Model model = new Model("comp1");
        VariableBuilder builder = new VariableBuilder(model, null, start(twoSquares(model), "geom1"));
        // Integration info of order 4 in the geometry's spatial frame.
        VariableInfo info = VariableInfo.integration(4, model.geom("geom1").getSpatialFrame(), builder.getModelEntity());
        Selection d1 = new SimpleSelection(model, "geom1", 2).set(new int[] {1});
        Selection d2 = new SimpleSelection(model, "geom1", 2).set(new int[] {2});
        Element element = builder.createElement("root.comp1.int1", "u", d1, info);
        builder.createElement("root.comp1.int2", "2*u", d1, info);
        // int1 reused on domain 2 returns the same element, keeps int1's single slot and puts its
        // new expression under a second source, src2.
        assertSame(element, builder.createElement("root.comp1.int1", "3*u", d2, info));
        // Each variable appears once in the var field, in order of first use.
        assertEquals("[comp1.int1, comp1.int2]", entries(element.field("var")));
        assertEquals("[[comp1.u], [2*comp1.u]]", entries(element.src().get("src1").field("expr")));
        assertEquals("[[3*comp1.u]]", entries(element.src().get("src2").field("expr")));
    }

    @Test
    public void j5_multigridLevelGetsItsOwnShapeAndIntegrationOrder() {
        Model model = new Model("comp1");
        Physics ph = start(twoSquares(model), "geom1");
        // disc1 sets order_u to 1, for use by the multigrid level below.
        ph.feature().create("disc1", "Discretization").set("order_u", "1");
        StudyFeature stationary = step(model, "Stationary");
        MultigridLevel level = stationary.getMglevel().create("mgl1");
        // The level uses disc1 for the interface poi.
        level.discretization("poi", "disc1");
        build(ph, stationary);
        List<Integer> orders = new ArrayList<Integer>();
        for (IntRuleFeature order : model.intRule("intrule1").feature()) {
            orders.add(order.order());
        }
        // Sorted so that the check does not depend on the order of features within the rule.
        orders.sort(null);
        // One rule holds order 4 for the main level and order 2 for the level at shape order 1.
        assertEquals(Arrays.asList(2, 4), orders);
        // The level gets its own shape function, shfun2, at order 1.
        assertEquals("1", model.shape("shape1").feature().get("shfun2").getString("order"));
    }

    @Test
    public void j5_builderIsEnabledPerStudyStep() {
        Model model = new Model("comp1");
        Physics ph = start(twoSquares(model), "geom1");
        // An unknown step type leaves the builder enabled; the example interface is enabled for
        // Stationary but not for Transient.
        assertTrue(new VariableBuilder(model, step(model, "NoSuchStep"), ph).isEnabled());
        assertFalse(new VariableBuilder(model, step(model, "Transient"), ph).isEnabled());
        assertTrue(new VariableBuilder(model, step(model, "Stationary"), ph).isEnabled());
    }
}
