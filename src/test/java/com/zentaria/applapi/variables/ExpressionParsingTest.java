/*
 * Exercises expression parsing and name resolution against one registered vector variable. setUp
 * builds a new model with a 3D frame, registers root.comp1.u there, and wraps the variable manager
 * in a VariableProvider scoped to root.comp1., so short names such as u resolve against that
 * scope. ExpressionBuilder turns text into symbolic tensors through the provider, and the
 * provider's replaceParts and resolve split dotted names into a base name and component indices.
 */
package com.zentaria.applapi.variables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Selection;
import com.zentaria.util.exceptions.PhysicsAPIException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J10: expressions parsed into tensors, and variable references split into base name and component indices. */
class ExpressionParsingTest {

    /**
     * Rebuilt before every test, so a variable registered or changed in one test does not carry
     * into another.
     */
    private VariableProvider provider;

    /** A 3D frame x,y,z and a registered vector variable root.comp1.u with components ux, uy, uz; scope root.comp1. */
    @BeforeEach
    void setUp() {
        Model model = new Model("mod1");
        model.geom().create("geom1", "3");
        Frame frame = model.frame().create("spatial1", "geom1");
        frame.coord(new String[]{"x", "y", "z"});
        FrameSDim dim = new FrameSDim(frame);
        VariableManager vm = (VariableManager) model.physics().getVarData();
        // The vector is created from its full name, and its components come out as root.comp1.ux,
        // uy, uz: the coordinate names appended to the base name.
        SymbolicTensor name = new SymbolicTensor(dim, null, "root.comp1.u", SymbolicTensor.VECTOR_DIMS);
        name.setName("root.comp1.u");
        vm.addVariable(name, new SymbolicTensor(dim, null, new String[]{"a", "b", "c"}),
                new Selection(model, "geom1", 3).set(new int[]{1}), VariableInfo.expression(model).description("U"));
        // The scope is prepended to short names on lookup, so u resolves to root.comp1.u.
        provider = new VariableProvider(vm, "root.comp1.", dim);
    }

    @Test
    void j10_parseExpressionBuildsTensorsFromText() {
        ExpressionBuilder builder = new ExpressionBuilder(provider);
        // A scalar times a vector multiplies each component, so the result keeps three names, each
        // factor wrapped in parentheses.
        assertArrayEquals(new String[]{"(2)*(root.comp1.ux)", "(2)*(root.comp1.uy)", "(2)*(root.comp1.uz)"},
                builder.parseExpression("2*u").getNames());
        assertArrayEquals(new String[]{"(root.comp1.ux)*(root.comp1.ux)+(root.comp1.uy)*(root.comp1.uy)+(root.comp1.uz)*(root.comp1.uz)"},
                builder.parseExpression("u\u00B7u").getNames());
        // T is not registered, so its gradient uses the bare name, with one derivative per frame
        // coordinate and the coordinates scoped as root.x, root.y, root.z.
        assertArrayEquals(new String[]{"d(T,root.x)", "d(T,root.y)", "d(T,root.z)"}, builder.parseExpression("\u2207T").getNames());
        assertArrayEquals(new String[]{"(d(root.comp1.ux,root.x))+(d(root.comp1.uy,root.y))+(d(root.comp1.uz,root.z))"},
                builder.parseExpression("\u2207\u00B7u").getNames());
        // an @OpName method, a function the code does not know, and a literal vector
        assertArrayEquals(new String[]{"sqrt((root.comp1.ux)*(root.comp1.ux)+(root.comp1.uy)*(root.comp1.uy)+(root.comp1.uz)*(root.comp1.uz))"},
                builder.parseExpression("norm(u)").getNames());
        // sin(p) passes through unchanged, and the unregistered p keeps its bare name.
        assertArrayEquals(new String[]{"sin(p)"}, builder.parseExpression("sin(p)").getNames());
        assertArrayEquals(new String[]{"a", "b", "c"}, builder.parseExpression("{a,b,c}").getNames());
        // a unit on a registered variable goes on a copy: the stored variable stays as it was
        assertArrayEquals(new String[]{"root.comp1.ux[m]", "root.comp1.uy[m]", "root.comp1.uz[m]"},
                builder.parseExpression("u[m]").getNames());
        // Resolving u after the unit case still gives unitless names.
        assertArrayEquals(new String[]{"root.comp1.ux", "root.comp1.uy", "root.comp1.uz"}, provider.resolve("u").getNames());
    }

    @Test
    void j10_parseErrorsOfTheNablaOperatorAndOfProducts() {
        ExpressionBuilder builder = new ExpressionBuilder(provider);
        // A bare nabla, a nabla not applied to an operand, and a double contraction of two rank-1
        // vectors each raise PhysicsAPIException with the message shown.
        assertEquals("Expressions_of_the_Nabla_operator_is_not_supported",
                assertThrows(PhysicsAPIException.class, () -> builder.parseExpression("\u2207")).getMessage());
        assertEquals("Unsupported_use_of_the_Nabla_operator",
                assertThrows(PhysicsAPIException.class, () -> builder.parseExpression("\u2207+u")).getMessage());
        assertEquals("Tensor_inner_product_failed_tensors_must_at_least_have_rank_equal_to_2",
                assertThrows(PhysicsAPIException.class, () -> builder.parseExpression("u:u")).getMessage());
    }

    @Test
    void j10_replacePartsAndResolveSplitNamesAndIndices() {
        // Collects the component indices stripped off a name, stored 0-based.
        VariableProvider.IndexCollector indices = new VariableProvider.IndexCollector();
        // TrailingSequence strips numeric parts from the end: .1.2 is removed and collected as 0
        // and 1.
        assertEquals("root.comp1.u", provider.replaceParts("root.comp1.u.1.2", VariableProvider.ReplaceType.TrailingSequence, indices));
        assertArrayEquals(new int[]{0, 1}, indices.toIndexArray());
        // Indices 0 and 1 pick x and y from the coordinate list, giving uxy.
        assertEquals("root.comp1.uxy", indices.appendComponents("root.comp1.u", new String[]{"x", "y", "z"}));
        // a part that is no index ends the trailing sequence: the name stays as it is
        VariableProvider.IndexCollector none = new VariableProvider.IndexCollector();
        assertEquals("root.comp1.u.1x", provider.replaceParts("root.comp1.u.1x", VariableProvider.ReplaceType.TrailingSequence, none));
        assertEquals(0, none.count());
        // Second replaces the second dotted part with the renderer's name, so comp1 becomes comp2.
        assertEquals("root.comp2.u", provider.replaceParts("root.comp1.u", VariableProvider.ReplaceType.Second,
                new VariableProvider.NameRenderer("comp2")));

        // registered: scoped and indexed through the variable; unknown: coordinate names appended
        assertArrayEquals(new String[]{"root.comp1.ux", "root.comp1.uy", "root.comp1.uz"}, provider.resolve("u").getNames());
        // A 1-based suffix picks one component: u.2 is uy.
        assertArrayEquals(new String[]{"root.comp1.uy"}, provider.resolve("u.2").getNames());
        // T is not registered, so no scope is added and its indices become appended coordinate
        // names; T.4 then fails because there are only three coordinates.
        assertArrayEquals(new String[]{"Txy"}, provider.resolve("T.1.2").getNames());
        // str.u does not end in an index and comes back exactly as typed.
        assertArrayEquals(new String[]{"str.u"}, provider.resolve("str.u").getNames());
        assertEquals("Index_out_of_range_for_component_access",
                assertThrows(PhysicsAPIException.class, () -> provider.resolve("T.4")).getMessage());
    }
}
