package com.zentaria.applapi.util.coord;

import static com.zentaria.example.RunExample.register;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.nativeutil.ExpressionEvaluator;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J11, coordinate systems, reached as the host does: the operation provider registered, the node created (which has
 * {@code CoordsysOperationProvider.create(id)} make and initialize its operation), then
 * {@code multiphysics(..., EVAL.VARIABLES)}; plus the rules of the coordinate-system matrices.
 */
class CoordinateSystemTest {
    static final String S = "root.model.sys2.";

    @BeforeAll
    static void registerProvider() {
        register();
    }

    /** A node of the given operation on a new model; the geometry is an empty one of the given dimension. */
    static Coordsys system(String id, int sdim) {
        Model model = new Model("model");
        model.geom().create("geom1", String.valueOf(sdim));
        return model.coordSystem().create("sys2", id, "geom1");
    }

    static ICoordsysOperation build(Coordsys cs) {
        ICoordsysOperation op = (ICoordsysOperation) cs.getOperation();
        assertEquals(0, op.multiphysics(null, cs, new EVAL[] {EVAL.VARIABLES}).length);
        return op;
    }

    /** The value of a variable component (its first piece). */
    static String value(Coordsys cs, String name) {
        return ((VariableManager) cs.getModel().physics().getVarData()).evaluateVariable(S + name).get(0).value;
    }

    static double[][] matrix(Coordsys cs, String name) {
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = Double.parseDouble(value(cs, name + (i + 1) + (j + 1)));
            }
        }
        return m;
    }

    @Test
    void j11_rotatedSystemGivesTransformBaseVectorsAndMetrics() {
        Coordsys cs = system("Rotated", 3);
        ICoordsysOperation op = (ICoordsysOperation) cs.getOperation();
        assertArrayEquals(new String[] {"coord", "angle"}, op.getSettingsPropertyNames());
        assertArrayEquals(new String[] {"x1", "x2", "x3"}, cs.coord());
        cs.set("angle", new String[] {"a", "b", "c"});
        build(cs);

        // Euler Z-X-Z: T = (Rz(a)·Rx(b)·Rz(c))ᵀ, worked out by hand
        String[][] t = {
            {"cos(a)*cos(c)-sin(a)*cos(b)*sin(c)", "sin(a)*cos(c)+cos(a)*cos(b)*sin(c)", "sin(b)*sin(c)"},
            {"-cos(a)*sin(c)-sin(a)*cos(b)*cos(c)", "-sin(a)*sin(c)+cos(a)*cos(b)*cos(c)", "sin(b)*cos(c)"},
            {"sin(b)*sin(a)", "-sin(b)*cos(a)", "cos(b)"}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(t[i][j], value(cs, "T" + (i + 1) + (j + 1)));
                assertEquals(t[j][i], value(cs, "invT" + (i + 1) + (j + 1)), "orthonormal: invT = Tᵀ");
            }
        }
        assertEquals(S + "T21", value(cs, "e_x21"));
        assertEquals(S + "T23", value(cs, "e_x23"));
        assertEquals("(" + S + "T11)*(" + S + "T21)+(" + S + "T12)*(" + S + "T22)+(" + S + "T13)*(" + S + "T23)",
                value(cs, "gSub12"));
        assertEquals("(" + S + "invT11)*(" + S + "invT11)+(" + S + "invT21)*(" + S + "invT21)+(" + S + "invT31)*("
                + S + "invT31)", value(cs, "gSup11"));
        // an orthonormal system needs no volume factor; the transforms are the named T and invT
        CoordSysDimension dim = new CoordSysDimension(cs, FrameType.spatial);
        assertEquals("1", dim.getUnitForwardVar().toString().trim());
        assertEquals(S + "T12", dim.getToGlobalVar().getComponent(0, 1).toString());
        assertEquals(S + "invT21", dim.getFromGlobalVar().getComponent(1, 0).toString());
    }

    /** All six out-of-plane choices in 2D give a rotation: T·Tᵀ = I and det T = +1 (case 3 had det -1). */
    @Test
    void j11_rotated2DMatricesAreRightHandedRotations() {
        for (String oop : new String[] {"0", "1", "2", "3", "4", "5"}) {
            Coordsys cs = system("Rotated", 2);
            cs.set("outofplaneind", oop);
            cs.set("angle", new String[] {"0.5"});
            build(cs);
            double[][] m = matrix(cs, "T");
            double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                    + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
            assertEquals(1.0, det, 1e-12, "det T, out-of-plane index " + oop);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    double dot = m[i][0] * m[j][0] + m[i][1] * m[j][1] + m[i][2] * m[j][2];
                    assertEquals(i == j ? 1.0 : 0.0, dot, 1e-12, "T·Tᵀ, out-of-plane index " + oop);
                }
            }
        }
        Coordsys cs = system("Rotated", 2);
        cs.set("outofplaneind", "3");
        cs.set("angle", new String[] {"a"});
        build(cs);
        assertEquals("-1", value(cs, "T13"));
        assertEquals("-cos(a)", value(cs, "T32"));
    }

    /**
     * Spherical r is the distance in the global coordinates (it referred to itself), and neither the spherical nor the
     * cylindrical T refers to T (the host's node asks its operation whether it is orthonormal).
     */
    @Test
    void j11_sphericalAndCylindricalSystemsAreDefinedInGlobalCoordinates() {
        Coordsys sph = system("Spherical", 3);
        assertArrayEquals(new String[] {"r", "theta", "phi"}, sph.coord());
        build(sph);
        assertEquals("sqrt(((root.x)-(0))*((root.x)-(0))+((root.y)-(0))*((root.y)-(0))+((root.z)-(0))*((root.z)-(0)))",
                value(sph, "r"));
        Coordsys cyl = system("Cylindrical", 3);
        assertArrayEquals(new String[] {"r", "phi", "a"}, cyl.coord());
        build(cyl);
        assertEquals("((0)/(sqrt((0)*(0)+(0)*(0)+(1)*(1))))*((root.x)-(0))+((0)/(sqrt((0)*(0)+(0)*(0)+(1)*(1))))*((root.y)-(0))"
                + "+((1)/(sqrt((0)*(0)+(0)*(0)+(1)*(1))))*((root.z)-(0))", value(cyl, "a"));
        for (Coordsys cs : new Coordsys[] {sph, cyl}) {
            for (int i = 1; i <= 3; i++) {
                for (int j = 1; j <= 3; j++) {
                    assertFalse(value(cs, "T" + i + j).contains(S + "T"), cs.getOperationID() + " T" + i + j);
                    assertFalse(value(cs, "invT" + i + j).contains(S + "T"), cs.getOperationID() + " invT" + i + j);
                }
            }
        }
    }

    /** T at a point: the derivatives and coordinates (names in order, then values) put in, the rest evaluated. */
    static double[][] matrixAt(Coordsys cs, String... at) {
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                String v = value(cs, "T" + (i + 1) + (j + 1));
                for (int k = 0; k < at.length; k += 2) {
                    v = v.replace(at[k], "(" + at[k + 1] + ")");
                }
                m[i][j] = Double.parseDouble(ExpressionEvaluator.evaluate(v));
            }
        }
        return m;
    }

    /** Cylindrical and spherical T hold the base vectors in their rows (they came out transposed). */
    @Test
    void j11_cylindricalAndSphericalBaseVectorsAreTheRowsOfT() {
        Coordsys cyl = system("Cylindrical", 2);
        build(cyl);
        // at r = 2 in the direction (0.6, 0.8): grad r = (0.6, 0.8), grad phi = (-0.8, 0.6)/r
        double[][] t = matrixAt(cyl, "d(" + S + "r,root.x)", "0.6", "d(" + S + "r,root.y)", "0.8",
                "d(" + S + "phi,root.x)", "-0.4", "d(" + S + "phi,root.y)", "0.3", S + "r", "2");
        assertArrayEquals(new double[] {0.6, 0.8, 0}, t[0], 1e-12, "e_r");
        assertArrayEquals(new double[] {-0.8, 0.6, 0}, t[1], 1e-12, "e_phi");
        Coordsys sph = system("Spherical", 3);
        build(sph);
        // at r = 2 on the x axis: theta = pi/2, phi = 0
        t = matrixAt(sph, "d(" + S + "r,root.x)", "1", "d(" + S + "r,root.y)", "0", "d(" + S + "r,root.z)", "0",
                "d(" + S + "theta,root.x)", "0", "d(" + S + "theta,root.y)", "0", "d(" + S + "theta,root.z)", "-0.5",
                "d(" + S + "phi,root.x)", "0", "d(" + S + "phi,root.y)", "0.5", "d(" + S + "phi,root.z)", "0",
                S + "theta", String.valueOf(Math.PI / 2), S + "r", "2");
        assertArrayEquals(new double[] {0, 0, -1}, t[1], 1e-12, "e_theta");
        assertArrayEquals(new double[] {0, 1, 0}, t[2], 1e-12, "e_phi");
    }

    /** Base-vector system in 2D: a new out-of-plane index rotates the base rows; the out-of-plane row is e2×e3. */
    @Test
    void j11_baseVectorSystemFollowsOutOfPlaneIndex() {
        Coordsys cs = system("VectorBase", 2);
        assertEquals("2", cs.getString("outofplaneind"));
        cs.set("base", new String[][] {{"1", "1", "0"}, {"-1", "1", "0"}, {"0", "0", "1"}});
        cs.set("outofplaneind", "0");
        assertArrayEquals(new String[][] {{"0", "0", "1"}, {"1", "1", "0"}, {"-1", "1", "0"}}, cs.base());
        assertArrayEquals(new String[] {"x1"}, cs.outOfPlane());
        build(cs);
        assertArrayEquals(new double[][] {{0, 0, 2}, {1, 1, 0}, {-1, 1, 0}}, matrix(cs, "T"));
        assertEquals("((1)*(1)-(1)*(-1))/(" + S + "detT)", value(cs, "invT31"));
    }

    /** Mapped system: the node's map table is annotated with the length unit; invT is the Jacobian of the map. */
    @Test
    void j11_mappedSystemAnnotationsAndJacobian() {
        Model model = new Model("model");
        model.setConverter((dimension, options) -> Arrays.equals(dimension, PhysicalQuantityID.LENGTH.dimension()) ? "m" : "?");
        GeomSequence g = model.geom().create("geom1", "2");
        g.setNEntities(4, 4, 1);
        Coordsys cs = model.coordSystem().create("sys2", "Mapping", "geom1");
        ICoordsysOperation op = (ICoordsysOperation) cs.getOperation();
        PropAnnotationInfo.TableInfo table =
                (PropAnnotationInfo.TableInfo) PropertyUtil.findProperty(op, CoordsysProperty.MAP).annotate().f();
        assertArrayEquals(new String[] {"Coordinate", "Expression_X#(m)"}, table.getAnnotatedColumnNames());
        cs.selection().set(2, new int[] {1});
        cs.set("map", new String[] {"x+y", "x-y", "z"});
        build(cs);
        assertEquals("x+y", value(cs, "x1"));
        assertEquals("d(" + S + "x1,root.y)", value(cs, "invT21"));
        assertEquals("((d(" + S + "x2,root.y))*(1)-(0)*(0))/(" + S + "detInvT)", value(cs, "T11"));
        assertEquals(S + "detInvT", new CoordSysDimension(cs, FrameType.spatial).getUnitForwardVar().toString().trim());
    }

    /** A name without annotation group stays as it is (it was doubled); annotated ones get #(unit). */
    @Test
    void j11_annotationsLeaveUngroupedNamesAlone() {
        CoordsysAnnotations.AnnotationTable table = new CoordsysAnnotations.AnnotationTable((d, o) -> "m");
        table.setAnnotation(0, null);
        table.setAnnotation(2, new CoordsysAnnotations.AnnotationTable.IndexGroup(PhysicalQuantityID.LENGTH.dimension()));
        assertArrayEquals(new String[] {"x", "y", "z#(m)"},
                new CoordsysAnnotations(new String[] {"x", "y", "z"}, table).getAnnotatedNames());
    }
}
