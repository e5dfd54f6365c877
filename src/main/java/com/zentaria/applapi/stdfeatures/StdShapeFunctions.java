package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The standard shape functions. Each is a {@link VariableSource}: its name is the
 * shape function type, its unit the type's description, and its names and
 * descriptions are the discretization levels (element orders) available on an
 * entity dimension.
 */
public final class StdShapeFunctions {

    /**
     * Indexed by element order, so ORDER_DESCRS[2] is "Quadratic". Orders above 8 are named
     * "Order_n".
     */
    private static final String[] ORDER_DESCRS = { "Constant", "Linear", "Quadratic", "Cubic",
            "Quartic", "Quintic", "Sextic", "Septic", "Octic" };

    /** The shape function types with their element orders and lowest entity dimension. */
    public enum ShapeFunctionType {
        /**
         * The arguments are minimum order, maximum order, lowest entity dimension and whether the
         * type is a vector type. shlag gives orders 1 to 5 from points up.
         */
        shlag(1, 5, 0, false),
        shherm(3, 5, 1, false),
        sharg_2_5(5, 5, 2, false),
        shdisc(0, 5, 0, false),
        shhwdisc(0, 5, 0, false),
        shdens(0, 5, 0, false),
        /**
         * shdiv and shcurl are the only vector types: orders 1 to 3, and only from dimension 2
         * upward.
         */
        shdiv(1, 3, 2, true),
        shcurl(1, 3, 2, true),
        shbub(1, 5, 1, false),
        /**
         * shgp is the only type that runs up to order 8, the last entry of ORDER_DESCRS.
         */
        shgp(0, 8, 0, false),
        sheulbps(3, 3, 1, false),
        sheulb3d(3, 3, 1, false),
        /**
         * shode has the single order 1.
         */
        shode(1, 1, 0, false);

        final int minOrder;
        final int maxOrder;
        final int minEdim;
        final boolean vector;

        ShapeFunctionType(int minOrder, int maxOrder, int minEdim, boolean vector) {
            this.minOrder = minOrder;
            this.maxOrder = maxOrder;
            this.minEdim = minEdim;
            this.vector = vector;
        }
    }

    private StdShapeFunctions() {
    }

    /** The shape function of the given type for the given dimension. */
    public static VariableSource getShapeFunction(String type, int dim) {
        // valueOf throws IllegalArgumentException for a name that is not a constant.
        return new ShapeFunction(ShapeFunctionType.valueOf(type), dim);
    }

    /**
     * The shape functions a dimensionless field with {@code ncomp} components can
     * use in a geometry of dimension {@code sdim}; vector shapes need one component
     * per space dimension of the interface ({@code sdimMax}).
     */
    public static VariableSource[] getShapeFunctions(int sdim, int sdimMax, int ncomp) {
        List<VariableSource> shapes = new ArrayList<VariableSource>();
        // shhwdisc, sheulbps, sheulb3d and shode are never offered by this method.
        for (ShapeFunctionType t : new ShapeFunctionType[] { ShapeFunctionType.shlag,
                ShapeFunctionType.shherm, ShapeFunctionType.sharg_2_5, ShapeFunctionType.shdisc,
                ShapeFunctionType.shdens, ShapeFunctionType.shdiv, ShapeFunctionType.shcurl,
                ShapeFunctionType.shbub, ShapeFunctionType.shgp }) {
            // Types whose lowest entity dimension exceeds sdim are skipped; sharg_2_5 is offered
            // only in 2D.
            if (t.minEdim > sdim || (t == ShapeFunctionType.sharg_2_5 && sdim != 2))
                continue;
            // Vector types need one component per space dimension, e.g. 3 components when sdimMax
            // is 3.
            if (t.vector && ncomp != sdimMax)
                continue;
            // A curl shape is always built with dimension 3, whatever sdim is.
            shapes.add(t == ShapeFunctionType.shcurl ? new CurlShape() : new ShapeFunction(t, sdim));
        }
        return shapes.toArray(new VariableSource[shapes.size()]);
    }

    /**
     * The shape functions available on entities of dimension {@code edim} in a
     * geometry of dimension {@code sdim}; vector shapes only if {@code vectorShapes}.
     */
    public static VariableSource[] create(int sdim, int edim, boolean vectorShapes) {
        List<VariableSource> shapes = new ArrayList<VariableSource>();
        for (ShapeFunctionType t : new ShapeFunctionType[] { ShapeFunctionType.shlag,
                ShapeFunctionType.shherm, ShapeFunctionType.sharg_2_5, ShapeFunctionType.shdisc,
                ShapeFunctionType.shdens, ShapeFunctionType.shdiv, ShapeFunctionType.shcurl,
                ShapeFunctionType.shbub, ShapeFunctionType.shgp }) {
            // Filtered by entity dimension; sharg_2_5 only on 2D entities of a 2D geometry.
            if (t.minEdim > edim || (t == ShapeFunctionType.sharg_2_5 && (sdim != 2 || edim != 2)))
                continue;
            // Here the caller's flag decides, not a component count.
            if (t.vector && !vectorShapes)
                continue;
            shapes.add(t == ShapeFunctionType.shcurl ? new CurlShape() : new ShapeFunction(t, sdim));
        }
        return shapes.toArray(new VariableSource[shapes.size()]);
    }

    /** A shape function of one type. */
    public static class ShapeFunction implements VariableSource {
        protected final ShapeFunctionType type;
        protected final int dim;

        public ShapeFunction(ShapeFunctionType type, int dim) {
            this.type = type;
            this.dim = dim;
        }

        public String getName() {
            return type.name();
        }

        public String getUnit() {
            // ApiRes must hold a constant of the same name as the type, or valueOf throws.
            return ApiRes.valueOf(type.name()).descr();
        }

        public boolean isScalar() {
            return !type.vector;
        }

        /** The element orders available on entities of the given dimension. */
        public int[] getIndices(int fieldDim) {
            // shlag gives {1, 2, 3, 4, 5} on any dimension; shherm gives {} on points (dimension
            // 0).
            if (fieldDim < type.minEdim)
                return new int[0];
            int[] orders = new int[type.maxOrder - type.minOrder + 1];
            for (int i = 0; i < orders.length; i++)
                orders[i] = type.minOrder + i;
            return orders;
        }

        /** The level names (element orders) on entities of the given dimension. */
        public String[] getNames(int compDim) {
            int[] orders = getIndices(compDim);
            String[] names = new String[orders.length];
            for (int i = 0; i < orders.length; i++)
                names[i] = String.valueOf(orders[i]);
            return names;
        }

        public String[] getDescriptions(int compDim) {
            int[] orders = getIndices(compDim);
            String[] descrs = new String[orders.length];
            for (int i = 0; i < orders.length; i++)
                descrs[i] = orders[i] < ORDER_DESCRS.length ? ORDER_DESCRS[orders[i]] : "Order_" + orders[i];
            return descrs;
        }

        /** The default level on entities of the given dimension (quadratic where available). */
        public String getDescription(int compDim) {
            String[] names = getNames(compDim);
            if (names.length == 0)
                return null;
            // Order 2, clamped to the type's range: shlag 2, shherm 3, shdisc 2, shode 1. Returns
            // null only where no orders exist.
            int order = Math.min(Math.max(2, type.minOrder), type.maxOrder);
            return String.valueOf(order);
        }

        /** The element order of a level name, -1 if it is none. */
        public int indexOfName(String name) {
            // Exact decimal match, so "02" is not found.
            for (int order = type.minOrder; order <= type.maxOrder; order++)
                if (String.valueOf(order).equals(name))
                    return order;
            return -1;
        }

        /**
         * The integration order of a level, given by its name or description: twice
         * the element order, the order itself for Gauss point data; -1 if it is none.
         */
        public int indexOfDescr(String descr) {
            // Accepts "2" or "Quadratic". For shlag "Quadratic" gives 4; for shgp "3" gives 3.
            for (int order = type.minOrder; order <= type.maxOrder; order++)
                if (String.valueOf(order).equals(descr)
                        || (order < ORDER_DESCRS.length && ORDER_DESCRS[order].equals(descr)))
                    return type == ShapeFunctionType.shgp ? order : 2 * order;
            return -1;
        }

        /** The number of field components one shape function of this type takes. */
        public int getOrder(int index) {
            // Returns the same as getDimension.
            return getDimension(index);
        }

        public int getDimension(int index) {
            // A vector type takes index components; a scalar type always takes 1.
            return type.vector ? index : 1;
        }

        /** Creates the shape and its shape function for the given components; returns the shape tag. */
        public String createVariable(VariableBuilder fieldData, String[] fieldNames, String valuePrefix,
                String description, VariableInfo varInfo) {
            // The shape is created first, then its feature, component names and order. The
            // discretization is applied only when varInfo asks for multigrid.
            String shapeTag = fieldData.createShape(description, varInfo.useIOmega(), varInfo.realValueType());
            Shape shape = fieldData.getShape(shapeTag);
            ShapeFeature sf = fieldData.createShapeFeature(shape, getName());
            setFieldNames(sf, fieldNames);
            sf.set("order", varInfo.order());
            if (varInfo.doMultigrid())
                fieldData.applyDiscretization(valuePrefix, shape, sf);
            return shapeTag;
        }

        /**
         * Defines the shape functions of this type for the given components on the selection:
         * the selection is added to the selection of their shape functions.
         */
        public void defineVariable(VariableBuilder fieldData, Selection selection, String[] fieldNames,
                String valuePrefix, String description, VariableInfo varInfo) {
            // Matching uses the first component's name with the root stripped, against shape
            // features of this type that list it.
            String fieldName = StringUtil.stripRoot(fieldNames[0]);
            for (Shape shape : fieldData.getModel().shape()) {
                for (ShapeFeature sf : shape.feature()) {
                    if (getName().equals(sf.eClass().getName())
                            && Arrays.asList(sf.getFieldVars()).contains(fieldName)) {
                        // An empty selection is replaced outright; otherwise the new selection is
                        // added by union and copied into the feature's selection.
                        Selection defined = sf.selection().isEmpty() ? selection : sf.selection().union(selection);
                        SelectionUtils.copySelection(defined, sf.selection());
                    }
                }
            }
        }

        protected void setFieldNames(ShapeFeature sf, String[] fieldNames) {
            // A single component is set as "basename"; several are set as "compnames".
            if (fieldNames.length == 1) {
                sf.set("basename", StringUtil.stripRoot(fieldNames[0]));
            } else {
                String[] names = new String[fieldNames.length];
                for (int i = 0; i < names.length; i++)
                    names[i] = StringUtil.stripRoot(fieldNames[i]);
                sf.set("compnames", names);
            }
        }
    }

    /** Lagrange shape function, used when nothing else is chosen. */
    public static class DefaultShapeFunction extends ShapeFunction {
        public DefaultShapeFunction() {
            // Lagrange shape with dimension 3.
            super(ShapeFunctionType.shlag, 3);
        }
    }

    /** The default shape of a shaped variable's component. */
    public static class DefaultShape extends DefaultShapeFunction {
    }

    /** Lagrange shape function (the out-of-plane component of a curl variable). */
    public static class LagrangeShapeFunction extends DefaultShapeFunction {
    }

    /** Shape of an XMesh variable. */
    public static class XMeshShape extends DefaultShapeFunction {
    }

    /** Lagrange shape function whose levels are the ones of entities of one dimension. */
    public static class DimensionShape extends ShapeFunction {
        public DimensionShape(int dim) {
            super(ShapeFunctionType.shlag, dim);
        }

        @Override
        public int[] getIndices(int fieldDim) {
            // The argument is ignored; levels always follow the dimension given to the
            // constructor.
            return super.getIndices(dim);
        }
    }

    /** Curl (vector) shape function. */
    public static class CurlShape extends ShapeFunction {
        public CurlShape() {
            // Always dimension 3.
            super(ShapeFunctionType.shcurl, 3);
        }

        /**
         * The names of the curl components, one per vector component, that do not
         * depend on the geometry: {@code scope + name + (t)curl + coordinate}.
         */
        public String[] getGeomIndependentNames(String scope, boolean tangential, String parName,
                String[] coordNames) {
            // At least three names; missing coordinates are numbered from 1. For scope "a.", name
            // "A", coordinates {x, y} and not tangential: a.Acurlx, a.Acurly, a.Acurl3.
            String[] names = new String[Math.max(3, coordNames.length)];
            for (int i = 0; i < names.length; i++)
                names[i] = scope + parName + (tangential ? "tcurl" : "curl")
                        + (i < coordNames.length ? coordNames[i] : String.valueOf(i + 1));
            return names;
        }
    }

    /** Curl shape function of a curl variable's in-plane components. */
    public static class CurlShapeFunction extends CurlShape {
    }

    /** The shape of an ODE variable: the states of a global ODE. */
    public static class OdeShape extends ShapeFunction {
        public OdeShape() {
            // Dimension 0: the states are global.
            super(ShapeFunctionType.shode, 0);
        }

        /** Creates an ODE whose states are the given components; returns its tag. */
        @Override
        public String createVariable(VariableBuilder fieldData, String[] fieldNames, String valuePrefix,
                String description, VariableInfo varInfo) {
            // The ODE is named by the last segment of the value prefix.
            Ode ode = fieldData.getOde(StringUtil.lastSegment(valuePrefix), true);
            String[] states = new String[fieldNames.length];
            for (int i = 0; i < states.length; i++)
                states[i] = StringUtil.stripRoot(fieldNames[i]);
            // The states are the component names with the root stripped; the ODE's tag is returned
            // instead of a shape tag.
            ode.state(states);
            return ode.tag();
        }
    }
}
