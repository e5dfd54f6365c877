/*
 * Checks shaped variables from two sides. The interface tests build the example's two-square model
 * with start and buildStationary after one register() for the whole class. They then read back the
 * discretization levels, the shape nodes created and the derivative variables registered. The
 * other tests build variables directly on a frame from frameDim and check their scoped names,
 * gradient layouts, test functions and the errors ODE variables raise.
 */
package com.zentaria.applapi.variables;

import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.CommonDiscretizationInfo;
import com.zentaria.applapi.stdfeatures.FeatureShapeFunction;
import com.zentaria.applapi.stdfeatures.LevelValidValues;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.PhysicsAPIException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J9: shaped variables, their shapes and derivative names, and the discretization levels. */
class ShapedVariableTest {

    /**
     * Runs once for the whole class, before any test calls start.
     */
    @BeforeAll
    static void registerCreator() {
        register();
    }

    /**
     * Each call creates geometry geom1 and frame spatial1 in the given model, so it is used once
     * per model.
     */
    private static FrameSDim frameDim(Model model, String sdim) {
        model.geom().create("geom1", sdim);
        Frame frame = model.frame().create("spatial1", "geom1");
        frame.coord(new String[]{"x", "y", "z"});
        return new FrameSDim(frame);
    }

    @Test
    void j9_interfaceFieldGetsItsShapeAndLevels() {
        Model model = new Model("comp1");
        Physics physics = start(twoSquares(model), "geom1");
        BaseApplMode app = (BaseApplMode) physics.getApp();

        // The interface allows levels 1 to 5 with 2 as the default, and level 3 is integrated at
        // order 6.
        IDiscretizationInfo info = app.getDiscretizationInfo(null);
        assertEquals("order_u", info.getParameterName());
        assertArrayEquals(new String[]{"1", "2", "3", "4", "5"}, info.getAllowedLevels());
        assertEquals("2", info.getDefaultLevel());
        assertEquals(6, info.getIntegrationOrder("3"));
        // the Discretization node offers the levels as valid values of its order parameter
        PhysicsFeature disc = physics.feature().create("disc1", "Discretization");
        assertArrayEquals(new String[]{"1", "2", "3", "4", "5"}, disc.getSpec("order_u").getValidValues(disc));

        // Building the stationary study creates the shape nodes and registers the variables read
        // below.
        VariableManager vars = buildStationary(model, physics);

        List<String> shapes = new ArrayList<>();
        // Each shape feature is written as tag/frame, class name, field variables and order; a
        // single shlag node for comp1.u at the default order 2 gives the one expected string.
        for (Shape shape : model.shape()) {
            for (ShapeFeature sf : shape.feature()) {
                shapes.add(shape.tag() + "/" + shape.frame() + " " + sf.eClass().getName() + " "
                        + String.join(",", sf.getFieldVars()) + " order " + sf.getString("order"));
            }
        }
        assertEquals(List.of("shape1/spatial1 shlag comp1.u order 2"), shapes);
        // The shaped variable found for u reports shape1 as its first shape base name.
        assertEquals("shape1", vars.findShapedVariable("root.comp1.u", physics).getShapeBaseName(0));
        // the derivative variables of the field are registered with it
        assertArrayEquals(new int[]{1, 1}, vars.getSize("root.comp1.ux"));
        assertArrayEquals(new int[]{1, 1}, vars.getSize("root.comp1.uTy"));
    }

    @Test
    void j9_levelsOfAFeatureFollowItsShapeFunctionType() {
        Model model = new Model("comp1");
        PhysicsFeature pe1 = start(twoSquares(model), "geom1").feature("pe1");
        IValidValueProvider levels = new LevelValidValues();
        // With the default shape function type, every level from 1 to 5 is valid.
        assertArrayEquals(new String[]{"1", "2", "3", "4", "5"}, levels.getValidValues(pe1));

        // Switching to shherm narrows the levels to 3 through 5.
        pe1.set("shapeFunctionType", "shherm");
        assertArrayEquals(new String[]{"3", "4", "5"}, levels.getValidValues(pe1));
        assertArrayEquals(new String[]{"Cubic", "Quartic", "Quintic"}, levels.getValidValueDescrs(pe1));
        IDiscretizationInfo hermite = new FeatureShapeFunction(pe1);
        assertEquals("3", hermite.getDefaultLevel());
        // A level may be given by its description: Quartic is level 4 and is integrated at order
        // 8.
        assertEquals(8, hermite.getIntegrationOrder("Quartic"));
        // Stepping up from the top level, or down from the bottom, returns the level itself.
        assertEquals("5", hermite.getHigherLevel("5"));
        assertEquals("3", hermite.getLowerLevel("3"));
        assertEquals("4", hermite.getLowerLevel("5"));

        // common levels: up to quartic in 3D, and no level outside the range
        CommonDiscretizationInfo common = new CommonDiscretizationInfo("2", 3);
        assertArrayEquals(new String[]{"1", "2", "3", "4"}, common.getAllowedLevels());
        assertEquals("4", common.getHigherLevel("4"));
        assertEquals("1", common.getLowerLevel("2"));
        assertThrows(RuntimeException.class, () -> common.getShapeOrder("7"));
    }

    @Test
    void j9_shapedVariableDerivativeAndTestNames() {
        Model model = new Model("mod1");
        FrameSDim dim = frameDim(model, "3");
        // Three components u, v, w on frame spatial1; a field name alone is not enough to give the
        // variable a name.
        ShapedVariable u = new ShapedVariable(dim, model.frame("spatial1"), new String[]{"u", "v", "w"});
        u.setFieldName("u");
        // Before a scope is set, getName throws.
        assertEquals("Illegal dependent variable key", assertThrows(RuntimeException.class, u::getName).getMessage());
        u.setScope("root.comp1.");
        assertEquals("root.comp1.u", u.getFullName());
        // grad(u)(i,j) = d(u_i)/d(x_j), named u_i + x_j; column-major
        assertArrayEquals(new String[]{"root.comp1.ux", "root.comp1.vx", "root.comp1.wx", "root.comp1.uy", "root.comp1.vy",
                "root.comp1.wy", "root.comp1.uz", "root.comp1.vz", "root.comp1.wz"}, u.gradient(dim).getNames());
        // Tangential component (1, 2) is v differentiated along z, named with a T between the
        // component and the coordinate.
        assertEquals("root.comp1.vTz", u.tangentialAxisDerivative(dim, false).getComponent(1, 2).assembleText());
        // test() keeps the variable's class, so the test function has the same derivative layout:
        // component (2, 1) is the y-derivative of w, wrapped in test().
        SymbolicTensor test = u.test();
        assertInstanceOf(ShapedVariable.class, test);
        assertEquals("test(root.comp1.wy)", ((ShapedVariable) test).gradient(dim).getComponent(2, 1).assembleText());

        // An ODE variable has only a time derivative, named by appending t; its shape name is ODE,
        // and asking for its gradient throws.
        OdeVariable ode = new OdeVariable("root.comp1.ode1");
        assertEquals("root.comp1.ode1t", ode.timeDerivative(dim).getComponent(0).assembleText());
        assertEquals("ODE", ode.getShapeName(0));
        assertEquals("Cannot_calculate_spatial_derivatives_of_ODE_variables",
                assertThrows(PhysicsAPIException.class, () -> ode.gradient(dim)).getMessage());
    }

    @Test
    void j9_curlVariableSplitsInPlaneAndOutOfPlaneComponents() {
        Model model = new Model("mod1");
        FrameSDim dim = frameDim(model, "2");
        // A 2D frame whose coordinate list still includes z, so the field has three components.
        CurlVariable a = new CurlVariable(dim, model.frame("spatial1"), null, "A");
        a.setFieldName("A");
        a.setScope("root.comp1.");
        // curl shapes in the plane, Lagrange out of it
        assertArrayEquals(new String[]{"Curl", "Curl", "Lagrange"},
                new String[]{a.getShapeName(0), a.getShapeName(1), a.getShapeName(2)});
        // Index 0 holds the in-plane components Ax and Ay, and index 1 the out-of-plane Az.
        SymbolicTensor[] parts = a.splitComponents();
        assertArrayEquals(new String[]{"root.comp1.Ax", "root.comp1.Ay"}, parts[0].getNames());
        assertArrayEquals(new String[]{"root.comp1.Az"}, parts[1].getNames());
        assertInstanceOf(CurlVariable.class, a.test());
        // in-plane curl: dAz/dy and -dAz/dx
        SymbolicTensor curl = a.curl(dim);
        assertEquals("((root.comp1.Azy)-(0))*(1)", curl.getComponent(0).assembleText());
        assertEquals("((root.comp1.Azx)-(0))*(-1)", curl.getComponent(1).assembleText());
    }
}
