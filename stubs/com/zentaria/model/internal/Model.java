// Stand-in for the host program's com.zentaria.model.internal.Model (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * A model (component): its geometries and frames, physics nodes, materials, coordinate systems, studies, results,
 * the solver entities built from the physics (fields, shapes, weak terms, constraints, ODEs, initial values,
 * expressions, elements, couplings...) and the event manager.
 */
public class Model extends ModelEntity {
    private final ModelEventManager eventManager = new ModelEventManager();
    private final History history = new History();
    private IUnitConverter converter = new UnitConverter();

    private final GenericModelEntityList<GeomSequence> geom;
    private final ModelEntityList<Frame> frame;
    private final PhysicsList physics;
    private final FieldList field;
    private final ShapeList shape;
    private final WeakList weak;
    private final ConstrList constr;
    private final GenericModelEntityList<Coeff> coeff;
    private final GenericModelEntityList<Ode> ode;
    private final GenericModelEntityList<Init> init;
    private final ExprList variable;
    private final ExprList elementSet;
    private final Expr param;
    private final ElemList elem;
    private final CplList cpl;
    private final ModelEntityList<IntRule> intRule;
    private final FunctionFeatureList func;
    private final ModelEntityList<Pair> pair;
    private final ModelEntityList<Material> material;
    private final ModelEntityList<Coordsys> coordSystem;
    private final ModelEntityList<Study> study;
    private final ResultList result;
    private final SelectionList selection;
    private final PropFeatureList probe;

    public Model(String tag) {
        super(null, tag);
        this.model = this;
        geom = new GenericModelEntityList<GeomSequence>(this, this, "geom",
                (l, t, a) -> new GeomSequence(this, t, a.length > 0 ? Integer.parseInt(a[0].trim()) : 0));
        frame = new ModelEntityList<Frame>(this, this, "frame", (l, t, a) -> new Frame(this, t, a.length > 0 ? geom(a[0]) : null));
        physics = new PhysicsList(this);
        field = new FieldList(this);
        shape = new ShapeList(this);
        weak = new WeakList(this);
        constr = new ConstrList(this);
        coeff = new GenericModelEntityList<Coeff>(this, this, "coeff", (l, t, a) -> new Coeff(this, t, a));
        ode = new GenericModelEntityList<Ode>(this, this, "ode", (l, t, a) -> new Ode(this, t));
        init = new GenericModelEntityList<Init>(this, this, "init", (l, t, a) -> new Init(this, t));
        variable = new ExprList(this, "variable");
        elementSet = new ExprList(this, "elementSet");
        param = new Expr(this, "param");
        param.setContainer(this);
        elem = new ElemList(this);
        cpl = new CplList(this);
        intRule = new ModelEntityList<IntRule>(this, this, "intRule", (l, t, a) -> new IntRule(this, t, a.length > 0 ? a[0] : t));
        func = new FunctionFeatureList(this, this);
        pair = new ModelEntityList<Pair>(this, this, "pair", (l, t, a) -> new Pair(this, t, a.length > 0 ? a[0] : null));
        material = new ModelEntityList<Material>(this, this, "material", (l, t, a) -> new Material(this, t));
        coordSystem = new ModelEntityList<Coordsys>(this, this, "coordSystem",
                (l, t, a) -> new Coordsys(this, t, a.length > 0 ? a[0] : null, a.length > 1 ? a[1] : null));
        study = new ModelEntityList<Study>(this, this, "study", (l, t, a) -> new Study(this, t));
        result = new ResultList(this);
        selection = new SelectionList(this);
        probe = new PropFeatureList(this, this, "probe", (l, t, a) -> new PropFeature(this, t, a.length > 0 ? a[0] : null, null));
    }

    @Override
    public Model getModel() {
        return this;
    }

    /** The scope of the model's variables: "root." and the model tag. */
    @Override
    public String shortScopeDot() {
        return scopeDot();
    }

    @Override
    public String scopeDot() {
        return "root." + tag + ".";
    }

    public ModelEventManager getModelEventManager() {
        return eventManager;
    }

    public History hist() {
        return history;
    }

    @Override
    public IUnitConverter getConverter() {
        return converter;
    }

    public void setConverter(IUnitConverter converter) {
        this.converter = converter;
    }

    /** Turns the selection cache on or off; the stand-in caches no selections, so this changes nothing. */
    public void enableSelectionCache(boolean enable) {
    }

    // ---- lists ----

    /** Geometries: create(tag, spaceDimension). */
    public GenericModelEntityList<GeomSequence> geom() {
        return geom;
    }

    public GeomSequence geom(String tag) {
        return geom.get(tag);
    }

    public ModelEntityList<Frame> frame() {
        return frame;
    }

    public Frame frame(String tag) {
        if (tag == null) {
            return null;
        }
        Frame f = frame.get(tag);
        if (f == null) {
            // frames are made when a geometry is first asked for them
            for (GeomSequence g : geom) {
                g.getSpatialFrame();
            }
            f = frame.get(tag);
        }
        return f;
    }

    /** Physics nodes: create(tag, applModeID, geomTag) or create(tag, interfaceObject, geomTag). */
    public PhysicsList physics() {
        return physics;
    }

    public Physics physics(String tag) {
        return physics.get(tag);
    }

    public FieldList field() {
        return field;
    }

    public Field field(String tag) {
        return field.get(tag);
    }

    public ShapeList shape() {
        return shape;
    }

    public Shape shape(String tag) {
        return shape.get(tag);
    }

    public WeakList weak() {
        return weak;
    }

    public ConstrList constr() {
        return constr;
    }

    public GenericModelEntityList<Coeff> coeff() {
        return coeff;
    }

    public GenericModelEntityList<Ode> ode() {
        return ode;
    }

    public GenericModelEntityList<Init> init() {
        return init;
    }

    public ExprList variable() {
        return variable;
    }

    public ExprList elementSet() {
        return elementSet;
    }

    public Expr param() {
        return param;
    }

    public ElemList elem() {
        return elem;
    }

    public CplList cpl() {
        return cpl;
    }

    public Cpl cpl(String tag) {
        return cpl.get(tag);
    }

    public ModelEntityList<IntRule> intRule() {
        return intRule;
    }

    public IntRule intRule(String tag) {
        return intRule.get(tag);
    }

    public FunctionFeatureList func() {
        return func;
    }

    public FunctionFeature func(String tag) {
        return func.get(tag);
    }

    public ModelEntityList<Pair> pair() {
        return pair;
    }

    public Pair pair(String tag) {
        return pair.get(tag);
    }

    public ModelEntityList<Material> material() {
        return material;
    }

    public Material material(String tag) {
        return material.get(tag);
    }

    /** Coordinate systems: create(tag, coordsysOperationID, geomTag). */
    public ModelEntityList<Coordsys> coordSystem() {
        return coordSystem;
    }

    public Coordsys coordSystem(String tag) {
        return coordSystem.get(tag);
    }

    public ModelEntityList<Study> study() {
        return study;
    }

    public Study study(String tag) {
        return study.get(tag);
    }

    public ResultList result() {
        return result;
    }

    public SelectionList selection() {
        return selection;
    }

    public SelectionFeature selection(String tag) {
        return selection.get(tag);
    }

    public PropFeatureList probe() {
        return probe;
    }

    /** The model history: the stand-in records no edits, so turning it off and on changes nothing. */
    public static class History {

        public void disable() {
        }

        public void enable() {
        }
    }

    /** The plot groups of the results (create(tag, dimension)), with the datasets and numerical evaluations. */
    public static class ResultList extends PropFeatureList {
        private final PropFeatureList dataset;
        private final PropFeatureList numerical;

        ResultList(Model model) {
            super(model, model, "result", (l, t, a) -> new ResultFeature(model, t, a.length > 0 ? a[0] : null));
            dataset = new PropFeatureList(model, this, "dataset", (l, t, a) -> new DatasetFeature(model, t, a.length > 0 ? a[0] : null));
            numerical = new PropFeatureList(model, this, "numerical", (l, t, a) -> new PropFeature(model, t, a.length > 0 ? a[0] : null, null));
        }

        /** A plot group of the given space dimension. */
        public ResultFeature create(String tag, int sdim) {
            ResultFeature group = (ResultFeature) create(tag, "PlotGroup" + sdim + "D");
            group.set("sdim", sdim);
            return group;
        }

        public PropFeatureList dataset() {
            return dataset;
        }

        public PropFeature dataset(String tag) {
            return dataset.get(tag);
        }

        public PropFeatureList numerical() {
            return numerical;
        }
    }
}
