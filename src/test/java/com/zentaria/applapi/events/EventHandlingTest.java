package com.zentaria.applapi.events;

import static com.zentaria.applapi.stdfeatures.StandardFeaturesTest.addFeature;
import static com.zentaria.applapi.stdfeatures.StandardFeaturesTest.build;
import static com.zentaria.applapi.stdfeatures.StandardFeaturesTest.newInterface;
import static com.zentaria.applapi.ModelBuildTest.text;
import static com.zentaria.applapi.stdfeatures.StandardFeaturesTest.weakTerms;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.example.PoissonFeature;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.util.ModelInternalUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J18, event handling: the handlers the interface, its features and props register with the host's event manager
 * keep the model in step with edits of parameters, properties and selections (example Poisson interface, see
 * {@link com.zentaria.applapi.stdfeatures.StandardFeaturesTest#newInterface()}).
 */
public class EventHandlingTest {

    /**
     * Lists basename=order for every shape feature of every shape, in iteration order. It returns
     * "[]" when there are none.
     */
    private static String shapeOrders(Model model) {
        List<String> r = new ArrayList<String>();
        for (Shape sh : model.shape()) {
            for (ShapeFeature sf : sh.feature()) {
                r.add(sf.get("basename") + "=" + sf.get("order"));
            }
        }
        return r.toString();
    }

    @Test
    public void j18_parameterAndPropertyEditsKeepTheModelInStep() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        PhysicsFeature wcon = addFeature(physics, "wcon1", "WeakConstraint", 2);
        wcon.set("constraintExpression", "u-1");
        build(physics);
        VariableManager vars = (VariableManager) model.physics().getVarData();
        // After the build both the field u and the multiplier lm have order 2.
        assertEquals("[comp1.u=2, comp1.lm=2]", shapeOrders(model));

        // a feature parameter edit: the feature's variables are made again, so the model gets the new term
        wcon.set("constraintExpression", "u-7");
        // The test calls for a re-evaluation only, with no rebuild. The term keys are the
        // generated expressions, matched character for character, and the term for u-1 must be
        // gone.
        vars.evaluateModelExprs(model, null);
        assertEquals("geom1:{2=[2]}", weakTerms(model).get("(-(((u-7)*(test(lm)))+((test(u-7))*(lm))))"));
        assertEquals(null, weakTerms(model).get("(-(((u-1)*(test(lm)))+((test(u-1))*(lm))))"));

        // a property edit of the interface: the discretization order of the field follows
        physics.prop("ShapeProperty").set("order", "1");
        // The property edit alone moves u to order 1, while lm keeps 2.
        assertEquals("[comp1.u=1, comp1.lm=2]", shapeOrders(model));
    }

    /** The first edit of a feature added after the variables were evaluated reaches them (the old values stayed). */
    @Test
    public void j18_newFeaturesFirstEditReachesTheEvaluatedVariables() {
        Physics physics = newInterface();
        VariableManager vars = (VariableManager) physics.getModel().physics().getVarData();
        build(physics);
        assertEquals("1 [1, 2];", text(vars.evaluateVariable("root.comp1.poi.Q")));

        addFeature(physics, "pe2", PoissonFeature.NAME, 1).set(PoissonFeature.F, "5");
        // A single set on the new pe2 is enough: domain 1 gets 5, and pe1 keeps 1 on domain 2
        // only.
        assertEquals("1 [2];5 [1];", text(vars.evaluateVariable("root.comp1.poi.Q")));
    }

    /** Renaming the field (name, then components) renames its shape and variables. */
    @Test
    public void j18_fieldRenameRenamesShapeAndVariables() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        build(physics);
        VariableManager vars = (VariableManager) model.physics().getVarData();
        PhysicsField field = physics.field("dimensionless");
        field.field("v");
        // Both the field name and the components are renamed before the checks, and the old name
        // ux must no longer appear.
        field.component(new String[] {"v"});

        assertEquals("[comp1.v=2]", shapeOrders(model));
        List<String> names = Arrays.asList(vars.getAllScalarVariables());
        assertEquals(true, names.contains("root.comp1.vx"));
        assertEquals(false, names.contains("root.comp1.ux"));
    }

    /** Adding an auxiliary field under a weak contribution makes the interface's shapes again. */
    @Test
    public void j18_auxiliaryFieldAddRerunsTheShapeStage() {
        Physics physics = newInterface();
        PhysicsFeature wc = addFeature(physics, "wc1", "WeakContribution", 1);
        // the interface's variables and solver entities taken out, as before a rebuild
        ((VariableManager) physics.getModel().physics().getVarData()).resetVariables(physics);
        ModelInternalUtil.removeLabeledItems(physics.getModel(), physics);
        assertEquals("[]", shapeOrders(physics.getModel()));

        wc.feature().create("aux1", "AuxiliaryField");
        assertEquals("[comp1.u=2]", shapeOrders(physics.getModel()));
    }

    /** Deactivating a feature (its "active" handler is on the feature itself) takes its terms out of the model. */
    @Test
    public void j18_deactivatedFeatureLeavesTheModel() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        PhysicsFeature wc = addFeature(physics, "wc1", "WeakContribution", 1);
        wc.set("weakExpression", "test(u)*u");
        build(physics);
        assertEquals("geom1:{2=[1]}", weakTerms(model).get("test(u)*u"));

        // No build follows, so removing the term is up to the active-state handler alone.
        wc.active(false);
        assertEquals(null, weakTerms(model).get("test(u)*u"));
    }

    @Test
    public void j18_periodicConditionKeepsItsDestinationSelectionInStep() {
        Physics physics = newInterface();
        Model model = physics.getModel();
        PhysicsFeature per = addFeature(physics, "per1", "PeriodicCondition", 1, 7);
        // Source boundaries {1, 7} give destination [7], and {2, 3} below give [3].
        assertEquals("geom1:{1=[7]}", model.selection("poi_dst_per1").toString());

        per.selection().set(new int[] {2, 3});
        assertEquals("geom1:{1=[3]}", model.selection("poi_dst_per1").toString());

        physics.feature().remove("per1");
        // Removing the feature also removes its destination selection, leaving no selection tags
        // in the model.
        assertEquals("[]", Arrays.toString(model.selection().tags()));
    }
}
