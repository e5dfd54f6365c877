/*
 * Specializes ShapedVariable for a vector variable whose components use the shcurl shape function,
 * with a Lagrange shape function on the out-of-plane component when the frame is not 3D.
 * updateShapes either creates the field's shapes or reads them back, and fills shapeBaseNames in
 * both cases. addConstraints then turns those names into one constraint per distinct shape.
 * computeCurl builds the curl tensor symbolically from the components and the gradient.
 * curlMatrixNames and gradientNames turn tensors into the name lists stored on the shcurl shape
 * feature, and the tangential field switches formDerivative between the curl and tcurl basis
 * names.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.stdfeatures.StdShapeFunctions;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Constr;
import com.zentaria.model.internal.ConstrFeature;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class CurlVariable extends ShapedVariable {

    /**
     * Builds a vector variable on one frame, then binds basisfcn to the shcurl components once the
     * superclass has set them up.
     */
    public CurlVariable(AbstractDim frame, Frame tag, NamedFieldBuilder basisfcn, String fieldname)
    {
        super(frame, tag, basisfcn, fieldname, VECTOR_DIMS);
        setBasisFunction(basisfcn);
    }
    /**
     * Requires a vector and copies its per-component shape base names; a null basisfcn leaves the
     * components as the superclass constructor set them, because setBasisFunction ignores null.
     */
    public CurlVariable(ShapedVariable var, NamedFieldBuilder basisfcn)
    {
        super(var, var.frameTag);
        if (!var.isVector()) throw new RuntimeException("Curl variables can only be vectors");
        for (int i = 0; i < components.length; i++) {
            String basename = var.getShapeBaseName(new int[]{i});
            setShapeBaseName(basename, i);
        }
        setBasisFunction(basisfcn);
    }

    @Override
    protected void init(AbstractDim[] frames, NamedFieldBuilder basisfcn, String fieldname, int[] dims)
    {
        super.init(frames, basisfcn, fieldname, dims);
		// The frame must be invertible. Every slot shares one CurlShapeFunction instance, and
		// outside 3D the out-of-plane slot is replaced by a Lagrange function, so only the
		// in-plane slots keep the curl function.
		if (!getFrame(0).isInvertible()) throw new RuntimeException("Curl elements in general coordinates not supported.");
        setFlag(0, true);
        Arrays.fill(shapeFunctions, new StdShapeFunctions.CurlShapeFunction());
        if (!getFrame(0).getType().equals(SDimType.THREED))
            shapeFunctions[getFrame(0).getType().getOutOfPlaneInd()[0]] = new StdShapeFunctions.LagrangeShapeFunction();
    }

    public void setShapeNames(String[] basenames, NamedFieldBuilder basisfcn)
    {
        // Reads basenames only up to its own length, so a shorter array leaves the remaining
        // components untouched; each component read becomes the single term basenames[i] bound to
        // basisfcn.
        for (int i=0; i < basenames.length; i++) {
            Expression2 e = getComponent(new int[]{i});
            e.clear().appendTerm(basenames[i], basisfcn);
        }
        setBasisFunction(basisfcn);
    }
    @Override
    public ShapedVariable setShapeFunction(VariableSource shapefcn, int... dims)
    {
        // Always throws, because the shape functions are fixed in init.
        throw new RuntimeException("The shape function cannot be set for curl variables.");
    }

    @Override
    public SymbolicTensor setFrames(AbstractDim... frames)
    {
        // Only the first frame is checked; an empty argument passes straight to the superclass.
        if (frames.length > 0 && !frames[0].hasForwardTransform())
		    throw new RuntimeException("Curl elements in general coordinates not supported.");
        return super.setFrames(frames);
    }

    @Override
    public void updateShapes(VariableBuilder vbuilder, VariableInfo vinfo)
    {
        // Create the shape using the first component, for which the shape function is shcurl
        if (vbuilder.resolveName(getFullName()) == null) {
            // First use of the field: the shcurl shape is created before the shlag shape, so the
            // field's shape list is ordered curl then Lagrange, which is the order the else branch
            // reads back. The shlag call only overwrites the out-of-plane entry that the shcurl
            // call filled.
            AbstractDim frame = getFrame(0);
            Vector<String> shapenames = new Vector<String>();
            if (!getComponent(new int[]{0}).isZero())
                shapenames.add(createShapeFeature(vbuilder, getFullName(), "shcurl", vinfo));
            if (!frame.getType().equals(SDimType.THREED)) {
                // The out-of-plane component's assembled text is used as the composed name, so it
                // must start with root. for createShapeFeature to accept it.
                Expression2 e = getComponent(new int[]{frame.getType().getOutOfPlaneInd()[0]});
                if (!e.isZero())
                    shapenames.add(createShapeFeature(vbuilder, e.assembleText(), "shlag", vinfo));
            }
            // When no shape was created, because the relevant components are zero, the field gets
            // an empty shape list.
            vbuilder.getField(vbuilder.createField(getFullName())).shape(shapenames.toArray(new String[0]));
        } else {
            // Field already exists: every component takes the first shape name, a second name (if
            // present) goes to the out-of-plane component, and any further names are ignored.
            String[] snames = vbuilder.getField(vbuilder.resolveName(getFullName())).shape();
            if (snames.length == 0)
                throw new RuntimeException("Wrong shape information in field");
            Arrays.fill(shapeBaseNames, snames[0]);
            if (snames.length > 1)
                shapeBaseNames[getFrame(0).getType().getOutOfPlaneInd()[0]] = snames[1];
        }
    }

    /**
     * Creates one shape for frameTag and one feature of the given function on it, records the
     * shape in shapeBaseNames and returns its name. The name with root. stripped becomes the field
     * or basis name on the feature.
     */
    private String createShapeFeature(VariableBuilder vbuilder, String composed, String function, VariableInfo vinfo)
    {
        ShapeFeature sfeature;
        String shapebase;
        if (!composed.startsWith("root.")) throw new RuntimeException("Illegal shape base name");
        String fieldname = StringUtil.stripRoot(composed);
        shapebase = vbuilder.createShape(frameTag, vinfo.useIOmega(), vinfo.realValueType());
        Shape shape = vbuilder.getShape(shapebase);
        sfeature = vbuilder.createShapeFeature(shape, function);

        if (function.equals("shcurl")) {
            // The curl shape covers every component; compnames and dcompnames come from this
            // variable's in-plane components and from its non-tangential curl.
            Arrays.fill(shapeBaseNames, shapebase);
            sfeature.set("fieldname", fieldname)
                .set("dofbasename", fieldname)
                .set("compnames", gradientNames(this))
                .set("dcompnames", curlMatrixNames(computeCurl(getFrame(0), false, fieldname, this)));
        } else {
            // shlag feature for the out-of-plane component
            shapeBaseNames[getFrame(0).getType().getOutOfPlaneInd()[0]] = shapebase;
            sfeature.set("basename", fieldname);
        }
        // Order is set on both kinds of feature; discretization is applied only when multigrid is
        // requested.
        sfeature.set("order", vinfo.order());
        if (vinfo.doMultigrid())
            vbuilder.applyDiscretization(getFullName(), shape, sfeature);

        return shapebase;
    }

    @Override
    protected SymbolicTensor formDerivative()
    {
        // The tangential flag selects the tcurl names in computeCurl; the result's frames are then
        // set back to this variable's first frame.
        SymbolicTensor t = computeCurl(getFrame(0).getParentDim(), tangential, StringUtil.stripRoot(getFullName()), this);
        t.setFrames(getFrame(0));
        return t;
    }

    @Override
    public SymbolicTensor test()
    {
        // Wraps the superclass test variable with a null basis, so setBasisFunction changes
        // nothing in the wrapped components; clone below does the same.
        return new CurlVariable((ShapedVariable) super.test(), null);
    }
    @Override
    public SymbolicTensor clone()
    {
        return new CurlVariable((ShapedVariable) super.clone(), null);
    }

    @Override
    void addConstraints(SymbolicTensor test, SymbolicTensor trial, VariableBuilder vbuilder, Selection selection)
    {
        // Need to find the shape base names and then their shape features.
        HashSet<String> shapebases = new HashSet<String>();
        // shcurl writes the same base into several entries, so the set limits each shape to one
        // constraint.
        for (String base : shapeBaseNames) {
            if (base != null && !shapebases.contains(base)) {
                shapebases.add(base);
                Shape sh = vbuilder.getShape(base);
                Constr constrFeat = vbuilder.createConstr(new String[]{ sh.tag() });
                for (Iterator sf = sh.feature().iterator(); sf.hasNext();) {
                    ShapeFeature shFeat = (ShapeFeature) sf.next();
                    ConstrFeature ceature;
                    // The number of field variables on the feature picks the pairing: one field
                    // pairs out-of-plane vectors, two pair the split component arrays, and any
                    // other count pairs the whole tensors; each constraint feature copies the
                    // given selection.
                    int nfields = shFeat.getFieldVars().length;
                    if (nfields == 1) {
                        ceature = vbuilder.createConstrFeature(constrFeat, test.outOfPlaneVectors(new int[0]), trial.outOfPlaneVectors(new int[0]));
                    } else if (nfields == 2) {
                        ceature = vbuilder.createConstrFeatureArrays(constrFeat, test.splitComponents(), trial.splitComponents());
                    } else {
                        ceature = vbuilder.createConstrFeature(constrFeat, test, trial);
                    }
                    SelectionUtils.copySelection(selection, ceature.selection());
                }
            }
        }
    }
    @Override
    public void applyShapes(VariableBuilder vbuilder, Selection entities, VariableInfo defaultShape)
    {
        // Does nothing; this variable's shapes are created in updateShapes.
        return;
    }
    @Override
    public SymbolicTensor tangentialAxisDerivative(AbstractDim frame, boolean simplify)
    {
        try {
            // tangential is read by formDerivative; the finally block resets it even when the
            // derivative throws.
            tangential = true;
            return asTangential().axisDerivative(frame, simplify);
        } finally {
            tangential = false;
        }
    }
    public CurlVariable asTangential()
    {
        // Takes the first non-null basis function of component 0, moves to its nextBase and passes
        // withName the name with t in front of its last segment, unless that segment already
        // starts with t. For example, prefix p. and segment N give p.tN. With no basis function,
        // the variable itself is returned.
        for (NamedFieldBuilder basis : getComponent(new int[]{0}).getFunctions())
            if (basis != null) {
                basis = basis.nextBase();
                String name = basis.getName();
                String suffix = StringUtil.lastSegment(name);
                String id = name.substring(0, name.length() - suffix.length());
                if (!suffix.startsWith("t"))
                    basis.withName(id+"t"+suffix);
                return new CurlVariable(this, basis);
            }
        return this;
    }

    private CurlVariable setBasisFunction(NamedFieldBuilder basis)
    {
        // Binds basis to term 0 of each component that is a plain identifier on an shcurl slot;
        // null changes nothing.
        if (basis != null) {
            for (int i = 0; i < components.length; i++) {
                String text[] = getComponent(new int[]{i}).getTexts();
                if (text.length > 0 && components[i].isIdentifier() && shapeFunctions[i].getName().equals("shcurl")) {
                    components[i].setTerm(0, text[0], basis);
                }
            }
            return this;
        }
        return this;
    }

    /**
     * Components in the first branch (all three in 3D, otherwise only the out-of-plane ones)
     * differentiate component (i+1)%3 along coordinate i after renaming its first basis function
     * to the curl basis. The other in-plane components come from a 2x2 minor of the gradient.
     */
    static SymbolicTensor computeCurl(AbstractDim frame, boolean tangential, String fullName, SymbolicTensor var)
    {
        SymbolicTensor curl;

        // The frame passed in must equal var's first frame.
        if (!frame.equals(var.getFrame(0)))
            throw new RuntimeException("Curl of curl elements in general coordinates not supported.");

        String fieldname = StringUtil.lastSegment(fullName);
        SymbolicTensor coords = VariableUtils.newCoordVariable(frame, true);
        // tcurl and gradientT when tangential, curl and gradient otherwise.
        String curlname = tangential ? "tcurl" : "curl";
        SymbolicTensor grad;
        if (tangential)
            grad = var.gradientT(frame);
        else
            grad = var.gradient(frame);

        curl = var.copyWith(var.getFrames(), VECTOR_DIMS);
        curl.setFlag(0, false);

        SDimType type = frame.getType();
        int[] outOfPlaneInd = type.getOutOfPlaneInd();

        for (int i = 0; i < 3; i++) {
            if (type.equals(SDimType.THREED) || ArrayUtils.contains(outOfPlaneInd, i)) {
                Expression2 x = coords.getComponent(new int[]{i});
                Expression2 result = var.getComponent(new int[]{(i + 1) % 3}).copy();
                if (!result.isZero()) {
                    NamedFieldBuilder[] fcns = result.getFunctions();
                    for (int j=0; j < fcns.length; j++) {
                        if (fcns[j] != null) {
                            String basisname = fcns[j].getName();
                            String basisfcn = StringUtil.lastSegment(basisname);
                            String prefix = basisname.substring(0, basisname.length() - basisfcn.length());
                            // A leading t is dropped before the suffix is added, so last segment
                            // tN after prefix p. becomes p.Ncurl, or p.Ntcurl when tangential.
                            // Only the first function term is renamed, and its text becomes the
                            // field name.
                            if (basisfcn.startsWith("t")) {
                                basisfcn = basisfcn.substring(1);
                            }
                            basisfcn = prefix + basisfcn;
                            result.setTerm(j, fieldname, fcns[j].nextBase().withName(basisfcn + curlname));
                            break;
                        }
                    }
                    result = var.derivativeOf(result, x);
                    curl.getComponent(new int[]{i}).appendExpression(result);
                } else {
                    // A zero source component gives a literal 0.
                    curl.getComponent(new int[]{i}).appendText("0");
                }
            } else {
                // minor(i, i) drops row and column i, leaving the other two axes; component i is
                // their cross difference, signed (1) for even i and (-1) for odd i, so i = 1 gets
                // (-1).
                SymbolicTensor gradi = grad.minor(i, i);

                curl.getComponent(new int[]{i}).appendText("((").appendExpression(gradi.getComponent(1, 0)).appendText(")-(").appendExpression(gradi.getComponent(0, 1)).appendText("))*").appendText((i % 2 == 0) ? "(1)" : "(-1)");
            }
        }
        return curl;
    }

    /**
     * Returns the nsdim x nsdim table (row * nsdim + col) of the curl
     * component names; entries that are not set are empty strings.
     */
    static String[] curlMatrixNames(SymbolicTensor grad)
    {
        SDimType type = grad.getFrame(0).getType();
        int nsdim = type.getNSDim();

        String[] table = StringUtil.filledArray(nsdim * nsdim, "");
        int[] outOfPlaneInd = type.getOutOfPlaneInd();

        for (int i = 0; i < 3; i++) {
            if (type.equals(SDimType.THREED) || ArrayUtils.contains(outOfPlaneInd, i)) {
                // The cyclic pair (i+2, i+1) is placed in the table, and each index above i is
                // shifted down by the number of out-of-plane indices so it fits the nsdim table.
                // With nsdim 2 and out-of-plane index 0, i = 0 gives row 1 and col 0, which is
                // entry 2.
                int row = (i + 2) % 3;
                int col = (i + 1) % 3;
                if (i < row) row -= outOfPlaneInd.length;
                if (i < col) col -= outOfPlaneInd.length;
                table[row * nsdim + col] = StringUtil.stripRoot(grad.getComponent(new int[]{i}).assembleText());
            }
        }
        return table;
    }

    /**
     * Returns the names of the in-plane components, with the first basis
     * function renamed to its non-tangential name.
     */
    static String[] gradientNames(SymbolicTensor var)
    {
        SDimType type = var.getFrame(0).getType();
        int nsdim = type.getNSDim();
        int[] inPlaneInd = type.getInPlaneInd();

        String[] names = new String[nsdim];

        // Only in-plane components are named; as in computeCurl, only the first function term is
        // renamed (leading t dropped, no suffix) and its text is kept.
        for (int i=0; i < inPlaneInd.length; i++) {
            Expression2 components = var.getComponent(new int[]{ inPlaneInd[i] }).copy();
            int j;
            NamedFieldBuilder[] fcns = components.getFunctions();
            String[] texts = components.getTexts();
            for (j=0; j < fcns.length; j++) {
                if (fcns[j] != null) {
                    String basisname = fcns[j].getName();
                    String basisfcn = StringUtil.lastSegment(basisname);
                    String prefix = basisname.substring(0, basisname.length() - basisfcn.length());
                    if (basisfcn.startsWith("t"))
                        basisfcn = basisfcn.substring(1);
                    basisfcn = prefix + basisfcn;
                    components.setTerm(j, texts[j], fcns[j].nextBase().withName(basisfcn));
                    break;
                }
            }
            names[i] = StringUtil.stripRoot(components.assembleText());
        }
        return names;
    }
}
