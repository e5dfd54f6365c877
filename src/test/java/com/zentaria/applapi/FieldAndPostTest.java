/*
 * Checks, through the example Poisson interface, how physics fields are named, looked up and
 * validated, and how default plots, descriptions and labels come from an interface's fields. Each
 * test builds a fresh two-square model with the RunExample helpers, starts an interface on geom1
 * and asserts on the nodes and strings that result. Three nested mode subclasses each swap a
 * single hook of the example: its fields, its global post expressions, or its post info and domain
 * names. Error checks compare message keys, with any arguments appended after a '#'.
 */
package com.zentaria.applapi;

import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.applapi.util.CoordDescriptionProvider;
import com.zentaria.applapi.util.FieldComponentNames;
import com.zentaria.applapi.util.FrameCoordLabelProvider;
import com.zentaria.applapi.util.IndexedVariableSymbol;
import com.zentaria.applapi.variables.ParamVariableData;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.license.LicenseType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J17 (field descriptors and field lookup) and J20 (default post-processing and labels). */
public class FieldAndPostTest {

    /**
     * Runs once for the class, before the first test, so the registration made by register() is in
     * place for every start call below.
     */
    @BeforeAll
    static void registerCreator() {
        register();
    }

    /**
     * Builds the set of names already in use that the default-name methods must step around;
     * called with no arguments it gives an empty set, as the displacement case needs.
     */
    private static Set<String> names(String... names) {
        return new HashSet<String>(java.util.Arrays.asList(names));
    }

    @Test
    public void j17_fieldNamesOfAnInterfaceAreMadeLookedUpAndChecked() {
        // The example interface has a single field, so the first element of field() is its only
        // field node.
        Physics ph = start(twoSquares(new Model("comp1")), "geom1");
        BaseApplMode mode = (BaseApplMode) ph.getApp();
        PhysicsField u = ph.field().iterator().next();
        assertEquals("u", u.field());
        assertArrayEquals(new String[] {"u"}, u.component());
        assertSame(u, PhysicsApiUtil.findField(ph, "u"));
        assertEquals(1, PhysicsApiUtil.getFieldsByApplId(ph, "u").size());
        // u is already the field name, so a numeric suffix is appended, giving u1.
        assertEquals("u1", PhysicsApiUtil.uniqueFieldName(mode, "u", false));
        // With the last argument true, y also comes back suffixed as y1, though no field of the
        // interface is named y.
        assertEquals("y1", PhysicsApiUtil.uniqueFieldName(mode, "y", true));

        assertArrayEquals(new String[] {"u"}, PhysicsApiUtil.getFieldComponents(mode, "u"));

        // the host has the interface's field check a name before it is set
        assertEquals("X_is_not_a_valid_variable_name#2T", assertThrows(FlException.class, () -> u.field("2T")).getMessage());
        // Setting a component to the spatial coordinate y is refused with a key that has no
        // arguments, and the next assertion shows that the refused set left the components as they
        // were.
        assertEquals("The_variable_name_must_not_be_equal_to_a_spatial_coordinate",
                assertThrows(FlException.class, () -> u.component(new String[] {"y"})).getMessage());
        assertArrayEquals(new String[] {"u"}, u.component());
        // checkFieldName reports a clash as a returned message instead of throwing; here the
        // candidate is u, the existing field's own name.
        assertEquals("The_field_names_must_be_unique", u.getField().checkFieldName("u", "field9", mode));
    }

    /** The example interface whose field is a concentration of two species or more; more than two need a licence. */
    static class SpeciesMode extends PoissonMode {
        /**
         * Replaces the example hooks only to supply the field list; every other hook still comes
         * from PoissonHooks.
         */
        @Override
        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                @Override
                protected IApplField[] createFields(BaseApplMode mode) {
                    // Two components by default (the last argument), in the pressure quantity, so
                    // the field node is tagged pressure, as the lookup ph.field("pressure") shows.
                    VarDimQuantity c = new VarDimQuantity(null, "c", "Concentration", PhysicalQuantityID.PRESSURE, 2);
                    // This licence list is what a third component has to check out; in the licence
                    // test that checkout is refused.
                    c.setVarDimLicenses(new LicenseType[] {new LicenseType("ChemicalReaction")});
                    return new IApplField[] {c};
                }
            };
        }
    }

    @Test
    public void j17_unitIsSetAndNotAppendedToTheFieldId() {
        // The argument after the unit is the component count, 3 here; the unit goes to the unit
        // string and the field ID stays the lower-case quantity name.
        VarDimQuantity c = new VarDimQuantity(null, "c", "Concentration", PhysicalQuantityID.PRESSURE, "mol/m^3", 3);
        assertEquals("pressure", c.getApplFieldID());
        assertEquals("mol/m^3", c.getUnitString());
        DependentVariable e = new DependentVariable(null, "E", "Strain", PhysicalQuantityID.DISPLACEMENT, "1/s", 2, 2);
        assertEquals("displacement", e.getApplFieldID());
        assertEquals("1/s", e.getUnitString());
    }

    @Test
    public void j17_extraComponentsCheckOutTheirLicenceWhichIsRefused() {
        // the host's first steps: the interface's field node made, its names checked as they are set
        Model model = twoSquares(new Model("comp1"));
        // The host's steps are done by hand instead of through start, so that the nested
        // SpeciesMode can be created directly.
        SpeciesMode mode = new SpeciesMode();
        // The mode takes the first ID the example creator registers, which is the example
        // interface's ID; the type argument is null.
        mode.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        // The order mirrors the host: create the physics node, initialize the mode against model
        // and geometry, init fields and props, then let the physics node create its field and
        // property nodes, after which ph.field("pressure") finds the field node.
        Physics ph = model.physics().create("poi", mode, "geom1");
        mode.initialize(model, "geom1", ph, new ArrayList<IApplMode>());
        mode.initFields();
        mode.initProps();
        ph.createFieldsAndProps();
        PhysicsField species = ph.field("pressure");
        assertEquals(2, species.component().length);
        // Three names exceed the two components the field starts with, and the licence check
        // refuses the change with a LicenseException; the next line shows the count still at 2.
        assertThrows(LicenseException.class, () -> species.component(new String[] {"c1", "c2", "c3"}));
        assertEquals(2, species.component().length);

        VarDimQuantity c = (VarDimQuantity) species.getField();
        // checkCompNames returns null when the names pass; otherwise it returns a message key,
        // such as the minimum 2 appended for a list that is too short.
        assertNull(c.checkCompNames(new String[] {"c1", "c2"}, "", mode));
        assertEquals("The_number_of_variables_must_be_at_least_N#2", c.checkCompNames(new String[] {"c1"}, "", mode));
        assertEquals("The_variable_names_must_be_unique", c.checkCompNames(new String[] {"c1", "c1"}, "", mode));
        // x is a spatial coordinate of the geometry, so it is rejected as a component name like
        // the y in the field test.
        assertEquals("The_variable_name_must_not_be_equal_to_a_spatial_coordinate", c.checkCompNames(new String[] {"c1", "x"}, "", mode));
    }

    @Test
    public void j17_defaultNamesStepAroundNamesInUse() {
        ApplFieldBase t = new ApplFieldBase(null, "T", "Temperature", null, "T");
        // With T and T2 both taken the default field name becomes T3.
        assertEquals("T3", t.makeDefaultFieldName(names("T", "T2")));
        // With T in use, the single default component name becomes T2.
        assertArrayEquals(new String[] {"T2"}, t.makeDefaultCompNames("T", names("T")));
        // The existing c1 is kept and the list is filled up to three names, skipping c2 because it
        // is in use: c1, c3, c4.
        assertArrayEquals(new String[] {"c1", "c3", "c4"}, t.makeNewCompNames("c", new String[] {"c1"}, 3, names("c2")));
        VarDimQuantity c = new VarDimQuantity(null, "c", "Concentration", PhysicalQuantityID.PRESSURE, 3);
        // A three-component quantity numbers its defaults from 1 and skips the taken c3: c1, c2,
        // c4.
        assertArrayEquals(new String[] {"c1", "c2", "c4"}, c.makeDefaultCompNames("c", names("c3")));

        Physics ph = start(twoSquares(new Model("comp1")), "geom1");
        PhysicsQuantityVariable disp = new PhysicsQuantityVariable(ph, PhysicalQuantityID.DISPLACEMENT);
        assertArrayEquals(new String[] {"u", "v", "w"}, disp.makeDefaultCompNames("u", names()));
        // Once v is taken, all three displacement names switch to the indexed form u1x, u1y, u1z
        // instead of only v being stepped.
        assertArrayEquals(new String[] {"u1x", "u1y", "u1z"}, disp.makeDefaultCompNames("u", names("v")));
        NumberOfVariablesSpec n = new NumberOfVariablesSpec(null, "c", "Species", PhysicalQuantityID.PRESSURE, new int[] {1, 3}, null, 3);
        // The allowed counts are only 1 or 3, so two names fail, and the message lists the allowed
        // values after '#'.
        assertEquals("The_number_of_variables_can_only_be_any_of#1,3", n.checkCompNames(new String[] {"a", "b"}, "", ph.getApp()));
    }

    /** The example interface (whose default plot is u on its domains) with a global expression of its own. */
    public static class PlottedPoissonMode extends PoissonMode {
        @Override
        public ExpressionInfo.Data[] getGlobalPostExprs(IApplMode mode, PhysicsFeature feature) {
            // The one global expression, poi.flux with its description key, that the default post
            // info turns into the global evaluation gev1.
            return new ExpressionInfo.Data[] {new ExpressionInfo.Data("poi.flux", "Total_flux")};
        }
    }

    @Test
    public void j20_defaultPlotsAreCreatedFromTheDefaultExpressions() {
        Model model = new Model("comp1");
        PlottedPoissonMode app = new PlottedPoissonMode();
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        start(twoSquares(model), "geom1", "poi", app);
        // At dimension 2 the scalar default is the dependent variable u, with the second entry
        // null.
        assertArrayEquals(new String[] {"u", null}, app.getPostInfo().getScalarPlotDefault(2, app));
        assertArrayEquals(new String[] {"poi.flux"}, app.getPostInfo().getMultiScalarPlotDefault(2, app)[0]);

        // With dataset dset1 this makes both the global evaluation gev1 and the plot group pg1
        // with a surface plot of u; model.result().size() still counts 1, while gev1 is reached
        // through result().numerical().
        app.getPostInfo().createDefaultPlots(2, app, "dset1", null);
        PropFeature eval = model.result().numerical().get("gev1");
        assertEquals("poi.flux", eval.getString("expr"));
        assertEquals("dset1", eval.getString("data"));
        ResultFeature group = (ResultFeature) model.result().get("pg1");
        assertEquals(1, model.result().size());
        assertEquals("dset1", group.getString("data"));
        PropFeature surface = group.feature().get("surf1");
        assertEquals("Surface", surface.getOperationID());
        assertEquals("u", surface.getString("expr"));
        assertEquals("Dependent_variable_u", surface.getString("descr"));
    }

    /** The example interface with a two-component field A (A1, A2), plotted by its first component, and no default feature. */
    public static class VectorPoissonMode extends PoissonMode {
        @Override
        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                @Override
                protected IApplField[] createFields(BaseApplMode mode) {
                    // A two-component dependent variable A with unit Wb/m and no quantity ID; the
                    // plots below show its first component, A1.
                    return new IApplField[] {new DependentVariable(null, "A", "Magnetic_vector_potential", null, "Wb/m", 2)};
                }

                @Override
                protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
                    return new PoissonFeatures() {
                        @Override
                        protected String[] getDomainNames(BaseApplMode mode, DomainType type, int dim) {
                            // Null domain names leave the interface without a default domain
                            // feature.
                            return null;
                        }
                    };
                }

                @Override
                protected AbstractPostInfo createPostInfo(BaseApplMode mode) {
                    return new FieldComponentNames();
                }
            };
        }
    }

    @Test
    public void j20_defaultPlotsOfATwoComponentFieldShowItsFirstComponent() {
        Model model = new Model("comp1");
        VectorPoissonMode app = new VectorPoissonMode();
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        // Here the model is built before the defaults are asked for, and the scalar default then
        // comes back scoped as root.comp1.A1.
        buildStationary(model, start(twoSquares(model), "geom1", "poi", app));
        assertArrayEquals(new String[] {"root.comp1.A1", null}, app.getPostInfo().getScalarPlotDefault(2, app));

        // One call per dimension: 2 yields pg1 with a surface plot of A1, and 1 yields pg2 with a
        // line graph of A1 against x.
        app.getPostInfo().createDefaultPlots(2, app, "dset1", null);
        app.getPostInfo().createDefaultPlots(1, app, "dset1", null);
        ResultFeature surfaces = (ResultFeature) model.result().get("pg1");
        assertEquals("dset1", surfaces.getString("data"));
        PropFeature surface = surfaces.feature().get("surf1");
        assertEquals("Surface", surface.getOperationID());
        assertEquals("A1", surface.getString("expr"));
        PropFeature graph = ((ResultFeature) model.result().get("pg2")).feature().get("lngr1");
        assertEquals("A1", graph.getString("expr"));
        assertEquals("x", graph.getString("xdataexpr"));
    }

    @Test
    public void j20_labelsFollowTheFrameAndTheFirstComponent() {
        Model model = new Model("comp1");
        Physics ph = start(twoSquares(model), "geom1");
        BaseApplMode mode = (BaseApplMode) ph.getApp();
        PhysicsFeature pe = ph.feature("pe1");
        buildStationary(model, ph);
        // After the build the default is the scoped name of the first component; at dimension -1
        // there is none, so null.
        assertArrayEquals(new String[] {"root.comp1.u", null}, new FieldComponentNames().getScalarPlotDefault(2, mode));
        assertNull(new FieldComponentNames().getScalarPlotDefault(-1, mode));
        // The description of component index 1 appends the second coordinate name after '#',
        // giving Velocity#y.
        assertEquals("Velocity#y", new CoordDescriptionProvider(mode, "Velocity").getDescr(pe, 1));
        // The spatial frame labels are x, y and z, all three even on this 2D geometry.
        assertArrayEquals(new String[] {"x", "y", "z"}, new FrameCoordLabelProvider(FrameType.spatial).getCoordLabels(pe));
        ScalarSpec spec = new ScalarSpec("Velocity");
        spec.setSymbol("v");
        // The symbol is the spec's symbol v with the coordinate of index 1 as subscript: v_{y}.
        assertEquals("v_{y}", new IndexedVariableSymbol(new ParamVariableData("v", spec)).getSymbol(pe, 1).toString());
    }
}
