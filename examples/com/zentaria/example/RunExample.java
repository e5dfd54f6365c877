package com.zentaria.example;

import com.zentaria.applapi.util.coord.CoordsysOperationProvider;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.analysis.AnalysisOperation;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.ApplModeCreatorManager;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.design.DesignOperation;
import com.zentaria.model.internal.Constr;
import com.zentaria.model.internal.ConstrFeature;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Weak;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.OperationManager;
import com.zentaria.model.operations.ResultOperation;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.ModelInternalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The host's part: a model with two squares side by side, the Poisson interface created through its creator and set
 * going as the host does, one more feature on domain 1, the model built for a stationary study step, and what came back.
 */
public class RunExample {
    /**
     * Created once and registered in register() before any interface is made.
     */
    private static final PoissonCreator CREATOR = new PoissonCreator();
    private static final AnalysisOperation.Provider OPERATIONS = new AnalysisOperation.Provider();
    private static final DesignOperation.Provider DESIGN_OPERATIONS = new DesignOperation.Provider();
    private static final ResultOperation.Provider RESULT_OPERATIONS = new ResultOperation.Provider();
    private static final CoordsysOperationProvider COORDINATE_SYSTEMS = new CoordsysOperationProvider();

    public static void main(String[] args) {
        // Must run first, because start looks the creator up by PoissonCreator.ID.
        register();
        // Two unit squares as plain geometry data; the interface created through its creator and set going.
        Model model = twoSquares(new Model("comp1"));
        Physics physics = start(model, "geom1");
        IApplMode app = physics.getApp();

        // One more feature on domain 1, with its own source term.
        PhysicsFeature extra = physics.feature().create("pe2", PoissonFeature.NAME);
        // Domain 1 only; domain 2 keeps just the default PoissonModel node.
        extra.selection().set(new int[] {1});
        // Only f is overridden on this node; c keeps its default of "1".
        extra.set(PoissonFeature.F, "5");

        System.out.println("Interface " + physics.tag() + " (" + app.getApplModeID().getID() + "), identifier "
                + physics.identifier() + ", space dimension " + app.getSDimType() + " (sdim " + app.getNSDims()
                + ", max " + app.getSDimMax() + ")");
        for (PhysicsField field : physics.field()) {
            System.out.println("  field " + field.tag() + ": id " + field.getApplfieldID() + ", name " + field.field()
                    + ", components " + Arrays.toString(field.component()));
        }
        System.out.println("  props " + Arrays.toString(physics.prop().tags()) + ", features "
                + Arrays.toString(app.getFeatureNames()));

        // The node's parameters and their defaults come from the feature's specs.
        System.out.println("Parameters of " + PoissonFeature.NAME + " (name: default, value on " + extra.tag() + "):");
        // The parameter names come from the specs that PoissonFeature.onStart declared.
        for (String name : extra.params()) {
            ParamSpec spec = extra.getSpec(name);
            System.out.println("  " + name + " (" + spec.getDescr() + "): " + Arrays.deepToString(spec.getDefault())
                    + ", " + extra.getString(name));
        }

        System.out.println("Features of " + physics.tag() + ":");
        for (PhysicsFeature f : physics.feature()) {
            System.out.println("  " + f.tag() + " " + f.getApplfeatureID() + " edim " + f.getEdim() + (f.isDefault() ? " default" : "")
                    + ", match " + Arrays.toString(f.getmatchtag(ModelTags.DomainType.name())) + ", selection "
                    + Arrays.toString(f.selection().entities(f.getEdim())));
        }

        // The host keeps the variables in step; the solver builds the model for a stationary study step.
        VariableManager vars = buildStationary(model, physics);

        System.out.println("Solver entities:");
        for (Shape shape : model.shape()) {
            for (ShapeFeature sf : shape.feature()) {
                System.out.println("  shape " + shape.tag() + "/" + sf.tag() + " " + sf.eClass().getName() + " "
                        + Arrays.toString(sf.getFieldVars()) + " on " + sel(sf.selection()));
            }
        }
        for (Weak weak : model.weak()) {
            System.out.println("  weak " + weak.tag() + " " + weak.getEquations() + " on " + sel(weak.selection()));
        }
        for (Constr constr : model.constr()) {
            for (ConstrFeature cf : constr.feature()) {
                System.out.println("  constr " + constr.tag() + "/" + cf.tag() + " " + props(cf.getProperties()) + " on " + sel(cf.selection()));
            }
        }
        for (Init init : model.init()) {
            System.out.println("  init " + init.tag() + " " + props(init.getProperties()) + " on " + sel(init.selection()));
        }

        System.out.println("Variables of " + model.tag() + ":");
        for (String name : vars.getAllScalarVariables()) {
            // Only this model's variables, picked by the "root.<model tag>." prefix.
            if (name.startsWith("root." + model.tag() + ".")) {
                StringBuilder b = new StringBuilder("  " + name + " (" + vars.getScalarDescription(name) + ")");
                for (ValueSelection<String> v : vars.evaluateVariable(name)) {
                    b.append(" ").append(v.value).append(" on ").append(sel(v.selection)).append(";");
                }
                System.out.println(b);
            }
        }
        // The exceptions the variable manager recorded while building.
        System.out.println("Exceptions recorded: " + vars.getExceptions().size());

        // After the study the host creates the interface's default plots of the solution.
        StudyFeature step = model.study(model.study().tags()[0]).feature("stat");
        // The step is the "stat" feature that buildStationary created in the model's first study.
        app.getPostInfo().createDefaultPlots(app.getNSDims(), app, "dset1", step);
        System.out.println("Default plots:");
        for (PropFeature group : model.result()) {
            System.out.println("  " + group.tag() + " " + group.getOperationID() + " of " + group.getString("data"));
            // Each result group is cast to ResultFeature to list its plots.
            for (PropFeature plot : ((ResultFeature) group).feature()) {
                System.out.println("    " + plot.tag() + " " + plot.getOperationID() + " " + plot.getString("expr")
                        + " (" + plot.getString("descr") + ")");
            }
        }
    }

    /**
     * The host registers the example's creator and its operation providers at start-up: the study, design and result
     * operations, and the framework's coordinate systems.
     */
    public static void register() {
        // The creator must be registered before ApplModeCreatorManager.create is called in start.
        ApplModeCreatorManager.register(CREATOR);
        OperationManager.register(OPERATIONS);
        OperationManager.register(DESIGN_OPERATIONS);
        OperationManager.register(RESULT_OPERATIONS);
        OperationManager.register(COORDINATE_SYSTEMS);
    }

    /**
     * Geometry geom1 of the model as plain data: squares [0,1]x[0,1] (domain 1) and [1,2]x[0,1] (domain 2); 6 points,
     * 7 boundaries (the points bounding each), 2 domains (the boundaries bounding each), the domain above/below each
     * boundary.
     */
    public static Model twoSquares(Model model) {
        // "2" is the space dimension of the geometry.
        GeomSequence geom = model.geom().create("geom1", "2");
        // Counts by dimension: 6 points, 7 boundaries, 2 domains.
        geom.setNEntities(6, 7, 2);
        // Row 0 holds x and row 1 holds y: points 1 (0,0), 2 (0,1), 3 (1,0), 4 (1,1), 5 (2,0), 6
        // (2,1).
        geom.setVertexCoord(new double[][] {{0, 0, 1, 1, 2, 2}, {0, 1, 0, 1, 0, 1}});
        // The end points of each boundary, numbered from 1; boundary 4 (points 3 and 4) is the
        // shared edge x = 1.
        geom.setBoundaryEntities(1, new int[][] {{1, 2}, {1, 3}, {2, 4}, {3, 4}, {3, 5}, {4, 6}, {5, 6}});
        // Domain 1 is bounded by boundaries 1 to 4, domain 2 by boundaries 4 to 7.
        geom.setBoundaryEntities(2, new int[][] {{1, 2, 3, 4}, {4, 5, 6, 7}});
        // Row 0 gives the domain above each boundary and row 1 the domain below, with 0 for
        // outside. Boundary 4 (1 above, 2 below) is the only one with a domain on both sides.
        geom.setUpDown(new int[][] {{0, 1, 0, 1, 2, 0, 2}, {1, 0, 1, 2, 0, 2, 0}});
        return model;
    }

    /** Creates the Poisson interface "poi" on the geometry through its creator and sets it going as the host does. */
    public static Physics start(Model model, String geomTag) {
        // "poi" becomes the physics tag.
        return start(model, geomTag, "poi", ApplModeCreatorManager.create(PoissonCreator.ID));
    }

    /** Sets a created interface (its id set) going as the host does, on a new physics node of the given tag. */
    public static Physics start(Model model, String geomTag, String tag, IApplMode app) {
        // The steps follow the host's order. The physics node must exist before initialize, which
        // receives it.
        Physics physics = model.physics().create(tag, app, geomTag);
        // An empty list of other interfaces.
        app.initialize(model, geomTag, physics, new ArrayList<IApplMode>());
        app.initFields();
        app.initProps();
        // The node's fields and props are created only after the interface has initialised its
        // own.
        physics.createFieldsAndProps();
        app.initFeatures();
        // the host has each feature of the interface set its parameter specs up
        for (String name : app.getFeatureNames()) {
            app.getFeature(name).ensureSpecInitialized(app);
        }
        app.setDefaultProp(app.getApplModeID(), physics);
        app.addDefaultFeatures(physics);
        app.addEventHandlers();
        app.postCreateInit(physics);
        app.updateDefaultsAndValidValues();
        // the host keeps the variables in step with the new interface
        ((VariableManager) model.physics().getVarData()).updateVariables(physics);
        return physics;
    }

    /**
     * The host keeps the variables in step with the model; the solver then builds the model for a stationary study step
     * afresh and writes the variables into the model.
     */
    public static VariableManager buildStationary(Model model, Physics physics) {
        VariableManager vars = (VariableManager) model.physics().getVarData();
        vars.updateVariables(physics);
        // uniquetag gives a fresh "std" tag, so a repeated call does not clash with an earlier
        // study.
        StudyFeature step = (StudyFeature) model.study().create(model.study().uniquetag("std")).feature()
                .create("stat", ComAnalysisID.Stationary.id());
        return build(physics, step);
    }

    /** The solver's build of the model for a study step (as updateVariables does, with the step). */
    public static VariableManager build(Physics physics, StudyFeature step) {
        Model model = physics.getModel();
        VariableManager vars = (VariableManager) model.physics().getVarData();
        // Labelled items of this physics are removed and its variables reset, so a rebuild starts
        // from nothing rather than adding to an earlier build.
        ModelInternalUtil.removeLabeledItems(model, physics);
        vars.resetVariables(physics);
        // The model is built once for every EVAL value, and only then are the model expressions
        // evaluated.
        for (EVAL eval : EVAL.values()) {
            physics.multiphysics(step, eval);
        }
        vars.evaluateModelExprs(model, step);
        return vars;
    }

    static String props(Map<String, Object> properties) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            Object v = e.getValue();
            // Object arrays are printed element by element, including nested ones.
            b.append(e.getKey()).append("=").append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v).append(" ");
        }
        return b.toString().trim();
    }

    static String sel(Selection s) {
        // A null selection and a global one both print as "global".
        if (s == null || s.isGlobal()) {
            return "global";
        }
        int[] dims = s.dimension();
        // Only the first dimension is listed; a selection with no dimension prints "[]".
        return dims.length == 0 ? "[]" : "dim " + dims[0] + " " + Arrays.toString(s.entities(dims[0]));
    }
}
