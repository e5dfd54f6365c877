package com.zentaria.applapi.util;

import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.util.exceptions.PhysicsAPIException;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J13: spatial dimension objects (coordinate names, forward/inverse transform chains, Jacobians) of a 2D geometry
 * whose material frame differs from its spatial frame, with a rotated system sys1 and a scaling system sc1 on it.
 */
class SpatialDimensionTest {

    private Model model;
    private GeomSequence geom;
    private Frame material;

    @BeforeEach
    void geometryWithMaterialFrame() {
        register();
        model = new Model("comp1");
        geom = model.geom().create("geom1", "2");
        geom.setNEntities(4, 4, 1);
        material = new Frame(model, "material1", geom);
        geom.setFrame(FrameType.material, material);
    }

    private static String scalar(SymbolicTensor t) {
        return t.getComponent(0, 0).assembleText();
    }

    /** The components of a matrix as text. */
    private static String[][] text(SymbolicTensor t) {
        String[][] r = new String[t.getDims()[0]][t.getDims()[1]];
        for (int i = 0; i < r.length; i++) {
            for (int j = 0; j < r[i].length; j++) {
                r[i][j] = t.getComponent(i, j).assembleText();
            }
        }
        return r;
    }

    /** A transform of a 2D frame named p, expanded with the identity out of plane. */
    private static String[][] inPlane(String p) {
        return new String[][] {{p + "11", p + "12", "0"}, {p + "21", p + "22", "0"}, {"0", "0", "1"}};
    }

    private static String[][] full(String p) {
        return new String[][] {{p + "11", p + "12", p + "13"}, {p + "21", p + "22", p + "23"}, {p + "31", p + "32", p + "33"}};
    }

    private static void assertChain(List<SymbolicTensor> chain, String[][]... expected) {
        assertEquals(expected.length, chain.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], text(chain.get(i)), "transform " + i);
        }
    }

    @Test
    void j13_frameDimensionsOfAnInterface() {
        PoissonMode app = new PoissonMode();
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        start(model, "geom1", "poi", app);
        ISDim spatialDim = app.getSDim(FrameType.spatial);
        AbstractDim spatial = app.getSDim(FrameType.spatial);
        AbstractDim mat = app.getSDim(FrameType.material);
        assertArrayEquals(new String[] {"x", "y", "z"}, spatialDim.getCoordNames());
        assertEquals(2, spatialDim.getNSDims());
        assertEquals(FrameType.material, mat.getFrameType());
        assertChain(mat.getForwardChain(spatial), inPlane("root.comp1.spatial.F"));
        assertChain(mat.getInverseChain(spatial), inPlane("root.comp1.spatial.invF"));
        assertEquals("(1)*(root.comp1.spatial.detInvF)", scalar(mat.getJacobianTo(spatial)));
        assertChain(spatial.getForwardChain(mat), inPlane("root.comp1.spatial.invF"));
        assertEquals("(1)*(root.comp1.spatial.detF)", scalar(spatial.getJacobianTo(mat)));
        // within one frame there is nothing to transform
        assertChain(spatial.getForwardChain(app.getSDim(FrameType.spatial)));
        assertEquals("1", scalar(spatial.getJacobianTo(app.getSDim(FrameType.spatial))));
    }

    @Test
    void coordinateSystemChainsPassThroughTheirFrame() {
        Coordsys sys = model.coordSystem().create("sys1", "Rotated", "geom1");
        Coordsys scaling = model.coordSystem().create("sc1", "Scaling", "geom1");
        AbstractDim spatial = new FrameSDim(geom.getSpatialFrame());
        AbstractDim mat = new FrameSDim(material);

        CoordSysDimension rotated = new CoordSysDimension(sys, FrameType.spatial);
        assertArrayEquals(new String[] {"x1", "x2", "x3"}, rotated.getCoordNames());
        assertChain(rotated.getForwardChain(spatial), full("root.comp1.sys1.T"));
        assertChain(rotated.getForwardChain(mat), full("root.comp1.sys1.T"), inPlane("root.comp1.spatial.invF"));
        assertChain(rotated.getInverseChain(mat), inPlane("root.comp1.spatial.F"), full("root.comp1.sys1.invT"));
        assertEquals("(1)*((1)*(root.comp1.spatial.detF))", scalar(rotated.getJacobianTo(mat)));

        // the global system on the frame reaches the rotated system through its inverse
        GlobalCoordsys global = new GlobalCoordsys(sys, FrameType.spatial);
        assertArrayEquals(new String[] {"x", "y", "z"}, global.getCoordNames());
        assertChain(global.getForwardChain(rotated), full("root.comp1.sys1.invT"));
        // the root of the system changes frame like the frame itself
        RootDim root = new RootDim(sys, FrameType.spatial);
        assertChain(root.getForwardChain(mat), inPlane("root.comp1.spatial.invF"));
        assertEquals("(1)*(root.comp1.spatial.detF)", scalar(root.getJacobianTo(mat)));

        // a scaled system: own transform, the stretch of the scaling system, then the frame change
        AbstractDim scaled = rotated.createDim(scaling, FrameType.spatial);
        assertTrue(scaled instanceof ScaledCoordSysDim);
        assertChain(scaled.getForwardChain(mat), full("root.comp1.sys1.T"), inPlane("root.comp1.sc1.T"),
                inPlane("root.comp1.spatial.invF"));
        assertChain(scaled.getInverseChain(mat), inPlane("root.comp1.spatial.F"), inPlane("root.comp1.sc1.invT"),
                full("root.comp1.sys1.invT"));
        assertEquals("((1)*(root.comp1.sc1.detInvT))*((1)*(root.comp1.spatial.detF))",
                scalar(scaled.getJacobianTo(mat)));
        assertChain(scaled.getForwardChain(spatial), full("root.comp1.sys1.T"));
        // a scaled or global system takes no other scaling
        assertThrows(RuntimeException.class, () -> scaled.createDim(sys, FrameType.spatial));
        assertThrows(RuntimeException.class, () -> global.createDim(scaling, FrameType.spatial));
    }

    @Test
    void coordinateNamesAndRadialAxis() {
        assertArrayEquals(new String[] {"1", "2", "3"}, new NDimCoordsys(3).getCoordNames());
        // from ten coordinates on, the one-digit names get a leading zero
        assertArrayEquals(new String[] {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10"},
                new NDimCoordsys(10).getCoordNames());
        SDimCoordSystem axi = new SDimCoordSystem(2, new String[] {"r", "phi", "z"}, true);
        assertEquals(SDimType.AXI2D, axi.getType());
        assertEquals("r", axi.getRadialAxis());
        assertEquals("1", new SDimCoordSystem(SDimType.TWOD).getRadialAxis());
        GeomSequence axiGeom = model.geom().create("geom2", "2").setAxisymmetric(true);
        FrameSDim axiFrame = new FrameSDim(axiGeom.getSpatialFrame());
        assertArrayEquals(new String[] {"r", "phi", "z"}, axiFrame.getCoordNames());
        assertEquals("root.r", axiFrame.getRadialAxis());
    }

    @Test
    void frameChangesOfMoreThanOneStepAreRefused() {
        Frame geometry = new Frame(model, "geometry1", geom);
        geom.setFrame(FrameType.geometry, geometry);
        PhysicsAPIException e = assertThrows(PhysicsAPIException.class,
                () -> new FrameSDim(geometry).getForwardChain(new FrameSDim(geom.getSpatialFrame())));
        assertEquals("Only_one-step_frame_transforms_are_currently_supported.", e.getMessage());
    }

    @Test
    void adjacentVariablesNestSideAndMean() {
        // a 3D geometry given as adjacency tables: vertex 5 lies inside face 3 (no edge), face 3 bounds domain 1
        GeomSequence solid = new GeomSequence(model, "geom3", 3) {
            @Override
            public int[] getAdj(int from, int to, int entity) {
                if (from == 0 && to == 2) {
                    return entity == 5 ? new int[] {3} : new int[0];
                }
                if (from == 0 && to == 3) {
                    return entity == 5 ? new int[] {1} : new int[0];
                }
                if (from == 3 && to == 1) {
                    return new int[] {1, 2};
                }
                if (from == 3 && to == 2) {
                    return new int[] {3, 4};
                }
                if (from == 1 && to == 2) {
                    return new int[] {entity == 1 ? 3 : 4};
                }
                return new int[0];
            }
        }.setNEntities(6, 2, 4, 1);
        SymbolicTensor v = new SymbolicTensor("v");
        // the mean is taken of side(), not of the plain value
        assertEquals("mean(side(1,v))",
                scalar(VariableUtils.adjacentVariables(solid, 0, 5, 3, 1, true, v)[0]));
        assertEquals("side(3,v)",
                scalar(VariableUtils.adjacentVariables(solid, 1, 1, 2, 3, true, v)[0]));
        assertThrows(RuntimeException.class, () -> VariableUtils.adjacentVariables(solid, 1, 1, 2, 4, true, v));
    }
}
