package com.zentaria.applapi.util.coord;

import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableEntry;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J12, scaling, PML and infinite-element systems, reached as the host does ({@code CoordsysOperationProvider} makes the
 * node's operation, then {@code multiphysics(..., EVAL.VARIABLES)}), on two unit squares side by side with the layer
 * [1,2]x[0,1] (domain 2); and the licence refusal for such a layer over a physics interface that needs a licence.
 */
class ScalingSystemTest {
    static final String S = "root.model.sys2.";
    /** (x-x0)·d and ξ = (x-x0)·d/L of the layer: origin (1,0), direction x, thickness 1. */
    static final String XTN = "((root.x)-(1.0))*(1.0)+((root.y)-(0.0))*(0.0)+((0)-(0.0))*(0.0)";
    static final String XI = div(XTN, "1.0");

    @BeforeAll
    static void registerProvider() {
        register();
    }

    /** A node of the given operation on the layer (domain 2). */
    static Coordsys layer(Model model, String id) {
        Coordsys cs = model.coordSystem().create("sys2", id, "geom1");
        cs.getOperation();
        cs.selection().set(2, new int[] {2});
        return cs;
    }

    static String mul(String a, String b) {
        return "(" + a + ")*(" + b + ")";
    }

    static String div(String a, String b) {
        return "(" + a + ")/(" + b + ")";
    }

    static String add(String a, String b) {
        return "(" + a + ")+(" + b + ")";
    }

    static String sub(String a, String b) {
        return "(" + a + ")-(" + b + ")";
    }

    static List<ValueSelection<String>> values(Model model, String name) {
        return ((VariableManager) model.physics().getVarData()).evaluateVariable(name);
    }

    @Test
    void j12_pmlLayerGetsStretchedCoordinates() {
        Model model = twoSquares(new Model("model"));
        Coordsys cs = layer(model, "PML");
        ICoordsysOperation op = (ICoordsysOperation) cs.getOperation();
        assertArrayEquals(new String[] {"ScalingType"}, op.getGeometryPropertyNames());
        assertEquals("Cartesian", cs.getString("ScalingType"));
        assertEquals("rational", cs.getString("stretchingType"));
        assertEquals(0, op.multiphysics(null, cs, new EVAL[] {EVAL.VARIABLES}).length);

        assertEquals(String.valueOf(Math.sqrt(5)), values(model, "root.model.dGeomChar").get(0).value);
        assertEquals("1", values(model, S + "avgDelta").get(0).value);
        // rational stretching, factor s = 1, wavelength λ = 1, curvature γ = 1:
        // x' = s·λ/(3γ)·ξ·(a/(1-a·ξ) - i/(1-ξ)), a = 1/(1+4/(3γ)); coord = x + (x' - (x-x0)·d)·d on the layer
        String a = div("1", add("1", mul("1/(1)", "4/3")));
        String x = mul(mul(div(mul("1", "1"), mul("1", "3")), XI), sub(div(a, sub("1", mul(a, XI))), mul("i", div("1", sub("1", XI)))));
        List<ValueSelection<String>> coordx = values(model, S + "coordx");
        assertEquals(1, coordx.size());
        assertEquals(add(mul(sub(x, XTN), "1.0"), "root.x"), coordx.get(0).value);
        assertArrayEquals(new int[] {2}, coordx.get(0).selection.entities(2));
        assertEquals(add(mul(sub(x, XTN), "0.0"), "root.y"), values(model, S + "coordy").get(0).value);
        assertEquals("d(" + S + "coordx," + S + "x)", values(model, S + "invT11").get(0).value);
        // detInvT: the determinant of invT on the layer, 1 on the other domain
        List<ValueSelection<String>> detInvT = values(model, S + "detInvT");
        assertEquals("1", detInvT.get(1).value);
        assertArrayEquals(new int[] {1}, detInvT.get(1).selection.entities(2));
        // and 1 on the edges off the layer
        assertEquals("1", detInvT.get(3).value);
        assertArrayEquals(new int[] {1, 2, 3}, detInvT.get(3).selection.entities(1));
        assertEquals(S + "detInvT", new CoordSysDimension(cs, FrameType.mesh).getUnitForwardVar().toString().trim());
    }

    @Test
    void j12_infiniteElementLayerGetsRationalMapping() {
        Model model = twoSquares(new Model("model"));
        Coordsys cs = layer(model, "InfiniteElement");
        assertEquals("dGeomChar", cs.getString("pole"));
        assertEquals("1e3*dGeomChar", cs.getString("width"));
        ((ICoordsysOperation) cs.getOperation()).multiphysics(null, cs, new EVAL[] {EVAL.VARIABLES});
        // x' = P·W·ξ/((P+W) - W·ξ): the layer [0,1] onto [0,W]
        String p = "dGeomChar", w = "1e3*dGeomChar";
        String x = div(mul(mul(p, w), XI), sub(add(p, w), mul(w, XI)));
        assertEquals(add(mul(sub(x, XTN), "1.0"), "root.x"), values(model, S + "coordx").get(0).value);
    }

    /** The scaling system defines its variables per frame and then goes back to the mesh frame (it kept the last). */
    @Test
    void j12_scalingSystemReturnsToMeshFrame() {
        Model model = twoSquares(new Model("model"));
        GeomSequence geom = model.geom("geom1");
        geom.setFrame(FrameType.material, new Frame(model, "material1", geom).coord(new String[] {"X", "Y", "Z"}));
        Coordsys cs = model.coordSystem().create("sys2", "Scaling", "geom1");
        ((ICoordsysOperation) cs.getOperation()).multiphysics(null, cs, new EVAL[] {EVAL.VARIABLES});
        assertEquals("x", values(model, S + "x").get(0).value);
        VariableManager vm = (VariableManager) model.physics().getVarData();
        CoordSysDimension tangentFrame = (CoordSysDimension) ((VariableEntry) vm.getScalarVariable(S + "tx")).getContainer().getFrames()[0];
        assertEquals(FrameType.mesh, tangentFrame.getFrameType());
    }

    /** The example interface, as one that allows PMLs and infinite elements under an add-on licence only. */
    static class LicensedPoisson extends PoissonMode {
        @Override
        public boolean allowsPMLsForLicenses(List<LicenseEntry> licenses) {
            licenses.clear();
            licenses.add(new LicenseEntry(new LicenseType("WAVE_ADDON")));
            return true;
        }

        @Override
        public boolean allowsIEsForLicenses(List<LicenseEntry> licenses) {
            return allowsPMLsForLicenses(licenses);
        }
    }

    /** The licence stand-in refuses the add-on: a PML or infinite-element layer over the interface ends in LicenseException. */
    @Test
    void j12_layersOverLicensedPhysicsAreRefused() {
        for (String id : new String[] {"PML", "InfiniteElement"}) {
            Model model = twoSquares(new Model("model"));
            IApplMode app = new LicensedPoisson();
            app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
            Physics physics = model.physics().create("poi", app, "geom1");
            app.initialize(model, "geom1", physics, new ArrayList<IApplMode>());
            Coordsys cs = layer(model, id);
            ICoordsysOperation op = (ICoordsysOperation) cs.getOperation();
            LicenseException e = assertThrows(LicenseException.class,
                    () -> op.multiphysics(null, cs, new EVAL[] {EVAL.VARIABLES}), id);
            assertEquals(id.equals("PML") ? "Could_not_obtain_license_for#pml_system"
                    : "Could_not_obtain_license_for#infinite_elements", e.getMessage());
            // away from the interface no licence is asked for
            physics.selection().set(new int[] {1});
            assertEquals(0, op.getLicenseRequirements(false).length, id);
        }
    }
}
