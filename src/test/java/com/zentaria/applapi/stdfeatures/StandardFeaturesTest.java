package com.zentaria.applapi.stdfeatures;

import static com.zentaria.example.RunExample.buildStationary;
import static com.zentaria.example.RunExample.register;
import static com.zentaria.example.RunExample.start;
import static com.zentaria.example.RunExample.twoSquares;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplFieldBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.FeatureFactory;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.featuredef.PeriodicCondition;
import com.zentaria.applapi.fieldvars.ShapeFunctionVariables;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonFeatures;
import com.zentaria.example.PoissonHooks;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.Constr;
import com.zentaria.model.internal.ConstrFeature;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.Pair;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.Weak;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.VectorSpec;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * J6, the standard features' contributions: the default features of {@link FeatureFactory} and the periodic condition
 * on the example Poisson interface, built by the host for a study step; plus the quantity check and valid values of the shape-function settings.
 */
public class StandardFeaturesTest {

    /**
     * The example Poisson interface as an author extends it: its field is the dimensionless quantity, made by
     * {@link ShapeFunctionVariables}, and its feature factory adds a {@link PeriodicCondition} to the example's
     * features (the defaults stay as they are).
     */
    public static class PeriodicPoisson extends PoissonMode {
        /**
         * The quantity handed here is the same one the field in createFields is made with; a
         * different quantity would not match the field that ShapeFunctionVariables works on.
         */
        @Override
        public ModelContributor[] getFeatureMakers() {
            return new ModelContributor[] {new ShapeFunctionVariables(PhysicalQuantityID.DIMENSIONLESS, this)};
        }

        @Override
        protected ModeHooks getApplModeFactory() {
            return new PoissonHooks() {
                @Override
                protected IApplField[] createFields(BaseApplMode mode) {
                    // The field's ID (dimensionless) and its variable name (u) differ on purpose,
                    // so tests can check that settings land on the variable and not on the ID.
                    return new IApplField[] {new ApplFieldBase(null, "u", "Dependent_variable_u", PhysicalQuantityID.DIMENSIONLESS)};
                }

                @Override
                protected FeatureFactory getFeatureFactory(BaseApplMode mode) {
                    return new PoissonFeatures() {
                        @Override
                        protected ApplFeatureBase[] createFeatures(BaseApplMode m) {
                            // PoissonFeature is kept and the periodic condition is only appended,
                            // so the example's own features are unchanged.
                            return new ApplFeatureBase[] {new PoissonFeature(m), new PeriodicCondition(m)};
                        }
                    };
                }
            };
        }
    }

    /**
     * A model with two unit squares side by side (domains 1 and 2; boundary 1 at x=0, 4 between them, 7 at x=2) and
     * the interface "poi" on it, set going as the host does.
     */
    public static Physics newInterface() {
        register();
        IApplMode app = new PeriodicPoisson();
        // The interface takes the first ID the example's creator registers.
        app.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        return start(twoSquares(new Model("comp1")), "geom1", "poi", app);
    }

    /** The host adds a feature node (which registers its event handlers) on the given domains. */
    public static PhysicsFeature addFeature(Physics physics, String tag, String featureID, int... domains) {
        return addFeature(physics, physics.feature(), tag, featureID, domains);
    }

    /** As {@link #addFeature(Physics, String, String, int...)}, to a list of features (e.g. a feature's sub-features). */
    public static PhysicsFeature addFeature(Physics physics, PhysicsFeatureList list, String tag, String featureID, int... domains) {
        PhysicsFeature f = list.create(tag, featureID);
        // With no domains the host's default selection stays, as for global features or for
        // Continuity, whose selection comes from its pairs.
        if (domains.length > 0) {
            f.selection().set(domains);
        }
        return f;
    }

    /** The host builds the model for a stationary study step; returns the errors the stages recorded. */
    public static List<String> build(Physics physics) {
        List<String> errors = new ArrayList<String>();
        for (Object e : buildStationary(physics.getModel(), physics).getExceptions()) {
            errors.add(e.toString());
        }
        return errors;
    }

    /** The weak expressions of the model (without the padding of a tensor's display text), each with its selection. */
    public static Map<String, String> weakTerms(Model model) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (Weak w : model.weak()) {
            // Keys are the joined, trimmed equations, so two contributions with the same text
            // would collapse into one entry and keep the last selection.
            r.put(String.join(";", w.getEquations()).trim(), w.selection().toString());
        }
        return r;
    }

    private static List<String> constraints(Model model) {
        List<String> r = new ArrayList<String>();
        for (Constr c : model.constr()) {
            for (ConstrFeature cf : c.feature()) {
                // Each entry is the constraint and then its constraint force, both String arrays,
                // followed by the selection.
                r.add(Arrays.toString((String[]) cf.get("constr")) + Arrays.toString((String[]) cf.get("constrf")) + " on "
                        + cf.selection());
            }
        }
        return r;
    }

    @Test
    public void j6_standardFeaturesAddWeakTermsConstraintsAndOdes() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        PhysicsFeature wc = addFeature(physics, "wc1", "WeakContribution", 1);
        wc.set("weakExpression", "test(u)*u");
        PhysicsFeature aux = addFeature(physics, wc.feature(), "aux1", "AuxiliaryField", 1);
        aux.set("fieldVariableName", "a");
        aux.set("initialValue", "5");
        addFeature(physics, "wcon1", "WeakConstraint", 2).set("constraintExpression", "u-1");
        addFeature(physics, "pc1", "PointwiseConstraint", 1).set("constraintExpression", "u-2");
        PhysicsFeature ge = addFeature(physics, "ge1", "GlobalEquations");
        ge.set("name", new String[] {"w"});
        ge.set("equation", new String[] {"wt-1"});
        ge.set("initialValueU", new String[] {"3"});
        ge.set("initialValueUt", new String[] {"4"});
        ge.set("description", new String[] {""});
        addFeature(physics, "gc1", "GlobalConstraint").set("constraintExpression", "w-2");
        addFeature(physics, "wgc1", "WeakGlobalContribution").set("weakExpression", "test(w)*(w-5)");

        // All stages must build without a recorded error, or the checks below would test a partial
        // model.
        assertEquals("[]", build(physics).toString());

        Map<String, String> weak = weakTerms(model);
        assertEquals("geom1:{2=[1]}", weak.get("test(u)*u"));
        // weak constraint: -(expr*test(lm) + test(expr)*lm) with the multiplier lm on its domain, initially 0
        assertEquals("geom1:{2=[2]}", weak.get("(-(((u-1)*(test(lm)))+((test(u-1))*(lm))))"));
        assertEquals(Arrays.asList("[u-2][test(u-2)] on geom1:{2=[1]}"), constraints(model));
        Map<String, String> odes = new LinkedHashMap<String, String>();
        for (Ode o : model.ode()) {
            odes.put(o.tag(), Arrays.toString(o.state()) + " " + o.ode("w") + " " + String.join(";", o.weak()).trim());
        }
        // ODE1 comes from the global equations: state w, equation wt-1 and no weak part.
        assertEquals("[w] wt-1 ", odes.get("ODE1"));
        // A weak global contribution adds no state of its own; it only adds a weak term on w.
        assertEquals("[] null test(w)*(w-5)", odes.get("ODE2"));
        // The global constraint's multiplier is named after the feature tag (gc1_lm), and its weak
        // term pairs the residual w-2 with the multiplier.
        assertEquals("[gc1_lm] null -(w-2)*test(gc1_lm)-(test(w-2))*gc1_lm", odes.get("gc1_lm1"));
        Map<String, String> inits = new LinkedHashMap<String, String>();
        for (Init i : model.init()) {
            inits.put(i.getProperties().toString(), i.selection().toString());
        }
        // the time derivative of a global state is set unscoped (wt), as its value (w)
        assertEquals("global", inits.get("{w=3, wt=4}"));
        assertEquals("geom1:{2=[2]}", inits.get("{lm=0}"));
        // The auxiliary field gets its initial value 5 and a time derivative at of 0.
        assertEquals("geom1:{2=[1]}", inits.get("{a=5, at=0}"));
        List<String> shapes = new ArrayList<String>();
        for (Shape sh : model.shape()) {
            for (ShapeFeature sf : sh.feature()) {
                shapes.add(sf.get("basename") + " on " + sf.selection());
            }
        }
        // Only the first three shape features are compared, in the order u, a, lm; any further
        // entries are not checked.
        assertEquals("[comp1.u on geom1:{2=[1, 2]}, comp1.a on geom1:{2=[1]}, comp1.lm on geom1:{2=[2]}]",
                shapes.subList(0, 3).toString());
    }

    /** The initial value of a field whose ID (dimensionless) is not its variable (u) is set on the variable. */
    @Test
    public void j6_initialValueIsSetOnTheFieldVariable() {
        Physics physics = newInterface();
        // The setting is made under the key u on init1, but it must reach the model as
        // root.comp1.u.
        physics.feature("init1").set("u", "1-x");

        // Build errors are not checked here; only the initial values matter.
        build(physics);

        List<String> inits = new ArrayList<String>();
        for (Init i : physics.getModel().init()) {
            inits.add(i.getProperties().toString());
        }
        assertTrue(inits.contains("{root.comp1.u=1-x}"), inits.toString());
    }

    /** An interior-boundary contribution on domains 1 and 2 is integrated on the boundary between them. */
    @Test
    public void j6_interiorBoundaryContributionOnInteriorBoundaries() {
        Physics physics = newInterface();
        addFeature(physics, "ib1", "InteriorBoundaryContribution", 1, 2).set("weakExpression", "test(u)*3");

        build(physics);

        // Domains 1 and 2 share only boundary 4, so the term moves to entity dimension 1 on [4].
        assertEquals("geom1:{1=[4]}", weakTerms(physics.getModel()).get("test(u)*3"));
    }

    @Test
    public void j6_weakConstraintWithUserDefinedForceUsesItForTheMultiplier() {
        Physics physics = newInterface();
        PhysicsFeature wcon = addFeature(physics, "wcon1", "WeakConstraint", 1);
        wcon.set("constraintType", "userDefined");
        wcon.set("constraintExpression", "u-1");
        wcon.set("constraintForce", "test(u)");
        wcon.set("fieldVariableName", "mu");

        build(physics);

        // The user-defined force test(u) replaces test(u-1), and the multiplier takes the given
        // name mu.
        assertEquals("geom1:{2=[1]}", weakTerms(physics.getModel()).get("(-(((u-1)*(test(mu)))+((test(u))*(mu))))"));
    }

    @Test
    public void j6_periodicConditionMapsSourceToDestination() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        // Boundaries 1 and 7 are both selected, and the condition itself splits them into a source
        // and a destination.
        PhysicsFeature per = addFeature(physics, "per1", "PeriodicCondition", 1, 7);
        PeriodicCondition pc = (PeriodicCondition) per.getApplfeature();

        // the locked selection generated for the destination; the rest of the feature selection is the source
        assertEquals("geom1:{1=[7]}", model.selection("poi_dst_per1").toString());
        assertEquals(true, model.selection("poi_dst_per1").isLocked());
        assertEquals("geom1:{1=[1]}", pc.getSourceSelection(per).toString());

        build(physics);

        Map<String, String> couplings = new LinkedHashMap<String, String>();
        for (PropFeature c : model.cpl()) {
            Object map = c.get("dstmap");
            couplings.put(c.tag(), c.selection() + (map instanceof String[] ? " " + Arrays.toString((String[]) map) : ""));
        }
        String s = "root.comp1.poi.";
        // This is a translation by the difference of the reference points. With rdstx=2 and
        // rsrcx=0, a point at x=2 maps to x=0; z is 0 in 2D.
        assertEquals("geom1:{1=[1]} [((root.x)-(" + s + "rdstx))+(" + s + "rsrcx), ((root.y)-(" + s + "rdsty))+(" + s
                + "rsrcy), ((0)-(" + s + "rdstz))+(" + s + "rsrcz)]", couplings.get("src2dst_per11"));
        // The reverse map swaps the roles of the source and destination reference points and lives
        // on the destination boundary 7.
        assertEquals("geom1:{1=[7]} [((root.x)-(" + s + "rsrcx))+(" + s + "rdstx), ((root.y)-(" + s + "rsrcy))+(" + s
                + "rdsty), ((0)-(" + s + "rsrcz))+(" + s + "rdstz)]", couplings.get("dst2src_per11"));
        assertEquals("geom1:{1=[1]}", couplings.get("src_avg_per11"));
        assertEquals("geom1:{1=[7]}", couplings.get("dst_avg_per11"));
        // The constraint applies only where src2dst is defined and the field is active at the
        // mapped source point; elsewhere it is 0.
        String c = "if(" + s + "src2dst_per1&&if(" + s + "src2dst_per1," + s + "src2dst_per1(root.comp1.u_fld_act),0),";
        // Periodicity gives u - u(source) on the destination.
        assertEquals(c + "(root.comp1.u)-(" + s + "src2dst_per1(root.comp1.u)),0)", firstConstraint(model));
        assertArrayEquals(new String[] {"u_{\\textrm{src}} = u_{\\textrm{dst}}"},
                pc.getStudyFeatureList(null, per, (BaseApplMode) physics.getApp()).toStringArray());

        // anti-periodicity: u = -u(source); the rebuild replaces the periodic constraint
        per.set("PeriodicType", "AntiPeriodicity");
        // A second build must replace the first constraint rather than add one, because
        // firstConstraint reads only the first entry.
        build(physics);
        assertEquals(c + "(root.comp1.u)+(" + s + "src2dst_per1(root.comp1.u)),0)", firstConstraint(model));
        assertArrayEquals(new String[] {"u_{\\textrm{src}} = - u_{\\textrm{dst}}"},
                pc.getStudyFeatureList(null, per, (BaseApplMode) physics.getApp()).toStringArray());
    }

    /** Pair continuity: the feature takes the pairs' boundaries and constrains u on each destination to the source. */
    @Test
    public void j6_pairContinuityConstrainsDestinationToSource() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        Pair pair = model.pair().create("p1", "Identity");
        pair.source().geom("geom1", 1).set(new int[] {1});
        pair.destination().geom("geom1", 1).set(new int[] {7});
        PhysicsFeature cont = addFeature(physics, "cont1", "Continuity");
        cont.set("pairs", new String[] {"p1"});
        // The feature's selection becomes the union of the pair's source and destination
        // boundaries.
        assertEquals("geom1:{1=[1, 7]}", cont.selection().toString());

        build(physics);

        String c = "if(root.comp1.p1.src2dst&&if(root.comp1.p1.src2dst,root.comp1.p1.src2dst(root.comp1.u_fld_act),0),";
        String residual = "(root.comp1.u)-(root.comp1.p1.src2dst(root.comp1.u))";
        // The constraint is placed on the destination boundary 7 only, with test(residual) as its
        // force.
        assertEquals("[" + c + residual + ",0)][" + c + "test(" + residual + "),0)] on geom1:{1=[7]}", constraints(model).get(0));
    }

    /** A periodic condition on one boundary finds no destination: the stage records the error for the feature. */
    @Test
    public void j6_periodicConditionWithoutDestinationIsAnError() {
        Physics physics = newInterface();
        addFeature(physics, "per1", "PeriodicCondition", 1);

        // With a single boundary selected, the generated destination selection is empty.
        assertEquals("geom1:{1=[]}", physics.getModel().selection("poi_dst_per1").toString());
        // The failure does not throw from build; it is recorded as the first error and names the
        // feature.
        assertEquals("com.zentaria.model.util.MultiphysicsException: "
                + "Failed_to_find_destination_boundaries_or_destination_selection_empty\nFeature: per1 (per1)",
                build(physics).get(0));
    }

    private static String firstConstraint(Model model) {
        // If the model has no constraint, this throws NoSuchElementException. The selection check
        // ties the constraint to destination boundary 7.
        Constr constr = model.constr().iterator().next();
        ConstrFeature cf = constr.feature().iterator().next();
        assertEquals("geom1:{1=[7]}", cf.selection().toString());
        return ((String[]) cf.get("constr"))[0];
    }

    /** ShapeFunctionVariables checks the quantity; ShapeFunctionSettings sets valid values. */
    @Test
    public void j6_shapeFunctionValidValuesAndScalarQuantity() {
        Physics physics = newInterface();
        BaseApplMode mode = (BaseApplMode) physics.getApp();

        ParamRegistry reg = new ParamRegistry();
        ShapeFunctionSettings settings = new ShapeFunctionSettings();
        // The spec is read only after all four handlers have run in this order.
        settings.onStart(reg, mode);
        settings.onStop(reg, mode);
        settings.onUpdate(reg, mode);
        settings.onCreate(reg, mode);
        assertArrayEquals(new String[] {"shlag", "shherm", "sharg_2_5", "shdisc", "shdens", "shbub", "shgp"},
                reg.getSpec("shapeFunctionType").getValidValues(physics.prop("ShapeProperty")));
        assertEquals("shlag", reg.getSpec("shapeFunctionType").getDefault(physics.prop("ShapeProperty"))[0][0]);

        // the field's quantity decides: a vector quantity for the scalar field is refused
        IPhysicalQuantity vector = new IPhysicalQuantity() {
            public String fieldName() { return PhysicalQuantityID.DIMENSIONLESS.fieldName(); }
            public String varName() { return "u"; }
            public String descr() { return "Vector"; }
            public int[] dimension() { return new int[7]; }
            // A two-component vector spec is what makes the quantity non-scalar.
            public ParamSpec spec() { return new VectorSpec(2, "Vector"); }
            public boolean isMaterialProp() { return false; }
            public boolean hasSameID(IPhysicalQuantity other) { return false; }
        };
        ShapeFunctionVariables vars = new ShapeFunctionVariables(vector, mode);
        // The check must fire before any of the null arguments is used, or the expected message
        // would not be reached.
        assertEquals("Dependent variable not scalar",
                assertThrows(RuntimeException.class, () -> vars.applyModel(null, mode, null)).getMessage());
    }
}
