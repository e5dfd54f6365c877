/*
 * Checks the exact text SymbolicTensor produces for products, determinants, inverses and
 * differential operators. Tests without a frame use NDimCoordsys dimensions. frameDim builds a
 * geometry and frame so that operators emit scoped derivative names such as d(p,root.x), and the
 * axial-frame test adds a material frame and a rotated coordinate system. The assertions compare
 * whole expression strings, so every parenthesis and zero term is part of the expected result, and
 * several tests also check which indices carry the co- or contravariant flag.
 */
package com.zentaria.applapi.variables;

import static com.zentaria.example.RunExample.register;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.util.exceptions.PhysicsAPIException;

import org.junit.jupiter.api.Test;

/** J8: symbolic tensor algebra, with cross products on axial frames, product flags and symmetric inverses. */
class TensorAlgebraTest {

    /**
     * Dimensions given by count only, for the tests that need no frame.
     */
    private final NDimCoordsys d2 = new NDimCoordsys(2);
    private final NDimCoordsys d3 = new NDimCoordsys(3);

    /** The text of the first component. */
    private static String text(SymbolicTensor t) {
        // Only component 0 is compared, so for a vector result only its first entry is checked.
        return t.getComponent(0).assembleText();
    }

    /**
     * The frame is named spatial_ plus the geometry tag, so one model can hold several geometries,
     * as geom1 and geom2 do in the gradient test.
     */
    private static FrameSDim frameDim(Model model, String geom, String sdim, boolean axi, String... coords) {
        GeomSequence g = model.geom().create(geom, sdim);
        g.setAxisymmetric(axi);
        Frame frame = model.frame().create("spatial_" + geom, geom);
        frame.coord(coords);
        return new FrameSDim(frame);
    }

    @Test
    void j8_productsDeterminantsAndInverses() {
        SymbolicTensor u = new SymbolicTensor(d3, null, new String[]{"a", "b", "c"});
        SymbolicTensor v = new SymbolicTensor(d3, null, new String[]{"p", "q", "r"});
        // The dot product sums the component-wise products into one scalar.
        assertEquals("(a)*(p)+(b)*(q)+(c)*(r)", text(u.dot(v)));
        // (u x v)_1 = b*r - c*q, through the Levi-Civita tensor
        assertEquals("((0)*(p)+(0)*(q)+(0)*(r))*(a)+((0)*(p)+(0)*(q)+(1)*(r))*(b)+((0)*(p)+(-1)*(q)+(0)*(r))*(c)",
                text(u.cross(v)));

        // A named 2x2 tensor gets the components A11 to A22, with 1-based indices in the names.
        SymbolicTensor a = new SymbolicTensor(d2, null, "A", new int[]{2, 2});
        String det2 = "((A11)*(A22)-(A12)*(A21))";
        assertEquals(det2, text(a.determinant()));
        // column-major order: A11, A21, A12, A22
        assertArrayEquals(new String[]{"(A22)/(" + det2 + ")", "-(A21)/(" + det2 + ")", "-(A12)/(" + det2 + ")",
                "(A11)/(" + det2 + ")"}, a.inverse().getNames());
        // The inner product contracts both indices, which here is the sum of the squares of all
        // four entries.
        assertEquals("(A11)*(A11)+(A12)*(A12)+(A21)*(A21)+(A22)*(A22)", text(a.innerProduct(a)));

        SymbolicTensor b = new SymbolicTensor(d3, null, "B", new int[]{3, 3});
        String det3 = "((B11)*(B22)*(B33)+(B12)*(B23)*(B31)+(B13)*(B21)*(B32)"
                + "-(B11)*(B23)*(B32)-(B12)*(B21)*(B33)-(B13)*(B22)*(B31))";
        // The 3x3 determinant is written with the six terms of the rule of Sarrus.
        assertEquals(det3, text(b.determinant()));
        SymbolicTensor inv = b.inverse();
        // cofactors: inv(2,1) = -(B11*B23 - B13*B21)/det, inv(1,3) = (B12*B23 - B13*B22)/det
        assertEquals("((B13)*(B21)-(B11)*(B23))/(" + det3 + ")", inv.getComponent(1, 2).assembleText());
        assertEquals("((B12)*(B23)-(B13)*(B22))/(" + det3 + ")", inv.getComponent(0, 2).assembleText());
        // the inverse swaps co- and contravariant indices
        assertTrue(inv.isFlagged(0) && inv.isFlagged(1));
    }

    @Test
    void j8_tensorErrorsAreReported() {
        SymbolicTensor u = new SymbolicTensor(d3, null, new String[]{"a", "b", "c"});
        SymbolicTensor a = new SymbolicTensor(d2, null, "A", new int[]{2, 2});
        // A 4x4 determinant and the inverse of a non-square 3x2 tensor throw, as do the cross
        // product of rank-2 operands, multiplying a 2D tensor by a 3D vector, and secondInvariant
        // on A.
        assertThrows(PhysicsAPIException.class, () -> new SymbolicTensor(new NDimCoordsys(4), null, "D", new int[]{4, 4}).determinant());
        assertThrows(PhysicsAPIException.class, () -> new SymbolicTensor(d3, null, "N", new int[]{3, 2}).inverse());
        assertThrows(PhysicsAPIException.class, () -> a.cross(a));
        assertThrows(PhysicsAPIException.class, () -> a.multiply(u));
        assertThrows(PhysicsAPIException.class, () -> a.secondInvariant());
    }

    @Test
    void j8_gradientDivergenceCurlAndIntegrandOnFrames() {
        Model model = new Model("mod1");
        FrameSDim dim = frameDim(model, "geom1", "3", false, "x", "y", "z");
        SymbolicTensor u = new SymbolicTensor(dim, null, new String[]{"u", "v", "w"});
        // An untyped scalar p is differentiated against each frame coordinate, scoped under root.
        assertArrayEquals(new String[]{"d(p,root.x)", "d(p,root.y)", "d(p,root.z)"}, new SymbolicTensor("p").gradient(dim).getNames());
        assertEquals("(d(u,root.x))+(d(v,root.y))+(d(w,root.z))", text(u.divergence(dim)));
        // (curl u)_x = dw/dy - dv/dz
        assertEquals("(0)*(d(u,root.x))+(0)*(d(v,root.x))+(0)*(d(w,root.x))+(0)*(d(u,root.y))+(0)*(d(v,root.y))"
                + "+(1)*(d(w,root.y))+(0)*(d(u,root.z))+(-1)*(d(v,root.z))+(0)*(d(w,root.z))",
                text(u.setFlag(0, true).curl(dim)));
        // In Cartesian coordinates both integrand factors are 1.
        assertEquals("((p)*(1))*(1)", text(new SymbolicTensor("p").integrand(dim)));

        // axisymmetric: no phi-derivative, 2*pi*r in the integrand, u/r in the divergence
        FrameSDim axi = frameDim(model, "geom2", "2", true, "r", "phi", "z");
        assertArrayEquals(new String[]{"d(p,root.r)", "(0)", "d(p,root.z)"}, new SymbolicTensor("p").gradient(axi).getNames());
        assertEquals("(((p)*(2*pi*root.r))*(1))*(1)", text(new SymbolicTensor("p").integrand(axi)));
        // Near the axis, where abs(r) is below 0.001 times root.h, u/r is replaced by du/dr, so
        // the divergence never divides by a vanishing r.
        assertEquals("(d(u,root.r))+((0)+(if(abs(root.r)<0.001*root.h,d(u,root.r),(u)/(root.r))))+(d(w,root.z))",
                text(new SymbolicTensor(axi, null, new String[]{"u", "v", "w"}).divergence(axi)));
    }

    @Test
    void j8_displacementNamesAndScaledVariables() {
        // A displacement variable named u2 gets the three component names u2, v2, w2.
        assertArrayEquals(new String[]{"u2", "v2", "w2"}, new DisplacementVariable(d3, null, "u2", SymbolicTensor.VECTOR_DIMS).getNames());

        Model model = new Model("mod1");
        FrameSDim dim2 = frameDim(model, "geom1", "2", false, "x", "y", "z");
        ShapedVariable u = new ShapedVariable(dim2, null, new String[]{"u", "v", "w"});
        u.setFieldName("u");
        u.setScope("root.comp1.");
        ScaledVariable scaled = new ScaledVariable(u, new SymbolicTensor("s"), false, true);
        // the out-of-plane component is scaled; its out-of-plane derivative gives the factor -s
        assertArrayEquals(new String[]{"root.comp1.u", "root.comp1.v", "root.comp1.w*s"}, scaled.getNames());
        assertEquals("root.comp1.w*s*(-(s))", scaled.gradient(dim2).getComponent(2, 2).assembleText());
        // a scalar base has no out-of-plane index to scale
        ShapedVariable t = new ShapedVariable(model.frame("spatial_geom1"), "T");
        t.setScope("root.comp1.");
        // A scalar T keeps its single name when wrapped.
        assertArrayEquals(new String[]{"root.comp1.T"}, new ScaledVariable(t, new SymbolicTensor("s"), true, true).getNames());
    }

    @Test
    void slip_crossOnAnAxialFrameAppliesTheRadialFactor() {
        Model model = new Model("mod1");
        // The axisymmetric spatial frame is created first; a material frame on the same geometry
        // and register() follow before the rotated coordinate system sys2 is created on geom1.
        frameDim(model, "geom1", "2", true, "r", "phi", "z");
        model.frame().create("material1", "geom1").coord(new String[]{"R", "PHI", "Z"});
        register();
        Coordsys cs = model.coordSystem().create("sys2", "Rotated", "geom1");
        // The dimension is taken from the coordinate system in its spatial frame type.
        CoordSysDimension dim = new CoordSysDimension(cs, FrameType.spatial);

        SymbolicTensor v = new SymbolicTensor(dim, null, new String[]{"p", "q", "r"});
        SymbolicTensor u = new SymbolicTensor(dim, null, new String[]{"a", "b", "c"});
        // Without the radial conversion, the cross product is divided by 1.
        String plain = "(((0)*(p)+(0)*(q)+(0)*(r))*(a)+((0)*(p)+(0)*(q)+(1)*(r))*(b)+((0)*(p)+(-1)*(q)+(0)*(r))*(c))/(1)";
        assertEquals(plain, text(u.cross(v)));
        // a physical (covariant-radial) vector: b/r in, the result scaled back by r
        SymbolicTensor physical = u.toCovariantRadial();
        assertTrue(physical.isPhysical());
        // The expected string is the plain one with b replaced by b/root.r, then the whole
        // multiplied by root.r.
        assertEquals("(" + plain.replace("*(b)", "*((b)/root.r)") + ")*(root.r)", text(physical.cross(v)));
        // a flagged (contravariant) physical vector: the result divided by r
        SymbolicTensor flagged = new SymbolicTensor(dim, null, new String[]{"a", "b", "c"}).setFlag(0, true).toCovariantRadial();
        // Only the ending is checked: with the flagged index, the result is divided by root.r.
        assertTrue(text(flagged.cross(v)).endsWith(")*(1))/(root.r)"));
    }

    @Test
    void slip_productKeepsTheCoAndContravariantFlagsOfBothFactors() {
        SymbolicTensor a = new SymbolicTensor(d2, null, "A", new int[]{2, 2});
        SymbolicTensor b = new SymbolicTensor(d2, null, "B", new int[]{2, 2}).setFlag(1, true);
        // A times B with B's second index flagged; component (0, 1) is row 1 of A against column 2
        // of B.
        SymbolicTensor ab = a.multiply(b);
        assertEquals("(A11)*(B12)+(A12)*(B22)", ab.getComponent(0, 1).assembleText());
        // flags [f,t]: no third index flagged
        assertFalse(ab.isFlagged(0));
        assertTrue(ab.isFlagged(1));
        assertFalse(ab.isFlagged(2));
        // the contracted (contravariant) index of the first factor does not leak into the result
        SymbolicTensor a1 = new SymbolicTensor(d2, null, "A", new int[]{2, 2}).setFlag(1, true);
        SymbolicTensor c = new SymbolicTensor(d2, null, "C", new int[]{2, 2});
        assertFalse(a1.multiply(c).isFlagged(1));
    }

    @Test
    void slip_einsumPairsTheIndicesAsGivenAndScalarsTakeTheTensorsShape() {
        SymbolicTensor a = new SymbolicTensor(d2, null, "A", new int[]{2, 2});
        SymbolicTensor b = new SymbolicTensor(d2, null, "B", new int[]{2, 2});
        // A_ij B_ji: the first index of A against the second of B
        assertEquals("(A11)*(B11)+(A12)*(B21)+(A21)*(B12)+(A22)*(B22)", text(a.einsum(b, 0, 1, 1, 0)));
        // a scalar plus a contravariant vector is a contravariant vector
        SymbolicTensor v = new SymbolicTensor(d3, null, new String[]{"a", "b", "c"}).setFlag(0, true);
        // Adding a scalar to a flagged vector gives a vector that keeps the flag.
        assertTrue(new SymbolicTensor("s").add(v).isFlagged(0));
        // a scalar symmetric tensor (a determinant) is named by its base name alone
        assertEquals("d", new SymmetricTensor(d3, null, "S", 2).determinant().coordName("d"));
    }

    @Test
    void slip_inverseOfASymmetricDeterminantEnds() {
        // The determinant uses S11, S22 and S12, with S12 in both off-diagonal places.
        SymmetricTensor s = new SymmetricTensor(d3, null, "S", 2);
        SymbolicTensor det = s.determinant();
        assertInstanceOf(SymmetricTensor.class, det);
        // Inverting that scalar gives its reciprocal 1/(det), so the inverse of the determinant
        // finishes there.
        assertEquals("1/(((S11)*(S22)-(S12)*(S12)))", text(det.inverse()));
    }
}
