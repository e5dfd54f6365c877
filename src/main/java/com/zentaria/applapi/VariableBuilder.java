package com.zentaria.applapi;

import com.zentaria.applapi.physicsbindings.InputVariables;
import com.zentaria.applapi.physicsbindings.MaterialParameterVariables;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.GlobalCoordsys;
import com.zentaria.applapi.util.MaterialResourceVariable;
import com.zentaria.applapi.util.MaterialSelectionVar;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.NamedVariable;
import com.zentaria.applapi.variables.OdeVariable;
import com.zentaria.applapi.variables.ParamVariableData;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Coeff;
import com.zentaria.model.internal.CoeffFeature;
import com.zentaria.model.internal.Constr;
import com.zentaria.model.internal.ConstrFeature;
import com.zentaria.model.internal.ConstrList;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Cpl;
import com.zentaria.model.internal.CplList;
import com.zentaria.model.internal.ElemFeature;
import com.zentaria.model.internal.ElemList;
import com.zentaria.model.internal.Element;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.ExprList;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.FieldList;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.FunctionFeature;
import com.zentaria.model.internal.FunctionFeatureList;
import com.zentaria.model.internal.GenericModelEntityList;
import com.zentaria.model.internal.Init;
import com.zentaria.model.internal.IntRule;
import com.zentaria.model.internal.IntRuleFeature;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.MultigridLevel;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.ShapeFeatureList;
import com.zentaria.model.internal.ShapeList;
import com.zentaria.model.internal.StudyContainer;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Weak;
import com.zentaria.model.internal.WeakList;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalConstantID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.nativeutil.ExpressionConverter;
import com.zentaria.util.classes.IndexIterator;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Builds the model entities (shapes, fields, constraints, weak forms, coupling operators)
 * and the variables of a physics interface.
 */
public class VariableBuilder implements Appl2Model {
    private Model model;

    private Physics physics;
    private BaseApplMode applMode;
    private String geomTag;

    private VariableManager varData;

    private ModelEntity entity;
    private AbstractDim sdimOverride = null;

    private String subApp = null;

    private StudyFeature study;
    private Selection allSelection;

    // mapping from provider scope and selection => expression object
    private HashMap<String, HashMap<Selection, Expr>> exprCache = new HashMap<String, HashMap<Selection, Expr>>();

    // mapping from provider scope and selection => weak object
    private HashMap<String, HashMap<Selection, Weak>> weakCache = new HashMap<String, HashMap<Selection, Weak>>();

    // mapping from default field name => application field id
    private HashMap<String, String> fieldIds = new HashMap<String, String>();

    /**
     * Maps each field's default name to its application field id; the first field with a given
     * name wins.
     */
    public VariableBuilder(Model model, StudyFeature study, Physics physics) {
        this(model, study, physics != null ? physics.geom() : null);
        this.physics = physics;
        if (physics != null) {
            this.applMode = (BaseApplMode)physics.getApp();
            HashSet<String> fieldNames = new HashSet<String>();
            for (Iterator<PhysicsField> itr = physics.field().iterator(); itr.hasNext();) {
                PhysicsField field = itr.next();
                String fieldId = field.getField().makeDefaultFieldName(fieldNames);
                if (!fieldIds.containsKey(fieldId))
                    fieldIds.put(fieldId, field.getApplfieldID());
            }
        }
        // Replaces the model entity set by the other constructor.
        this.entity = physics;
    }

    public VariableBuilder(Model model, StudyFeature study, String geomTag) {
        this.model = model;
        this.study = study;
        this.varData = (VariableManager)model.physics().getVarData();
        this.geomTag = geomTag;
        this.allSelection = new SimpleSelection(model);
        this.entity = model;
    }

    /**
     * Sets the default model entity that derives all created features.
     */
    public final void setEntity(ModelEntity entity) {
        this.entity = entity;
    }

    public final ModelEntity getModelEntity() {
        return this.entity;
    }

    /** Create a shape variable.

        @param shapeName the shape type
        @param timeDerivative if true and the study is a frequency or eigenvalue study, the time derivative
                multiplier is set to iomega
        @param realValued if true the shape is real valued, otherwise complex
    */
    public final String createShape(String shapeName, boolean timeDerivative, boolean realValued) {
        ShapeList shapes = model.shape();
        String shapeTag = shapes.uniquetag("shape");
        Shape shape = shapes.create(shapeTag, shapeName);
        shape.setDerivedFrom(entity);
        // The time derivative multiplier is set only for frequency and eigen studies valid for
        // this entity.
        if (timeDerivative && PhysicsApiUtil.isValidForStudy(this.applMode, this.getStudyFeature(),
                entity, ComAnalysisID.Frequency, ComAnalysisID.Eigenfrequency, ComAnalysisID.Eigenvalue)) {
            shape.timeDerivativeMultiplier(getScope() + VariableDB.ApiVar.iomega.name());
        }
        shape.valuetype(realValued ? "real" : "complex");
        return shapeTag;
    }

    public final Shape getShape(String shapeTag) {
        return this.model.shape(shapeTag);
    }

    /** Creates a shape function using shapeName as type.
     */
    public final ShapeFeature createShapeFeature(Shape shape, String shapeName) {
        ShapeFeatureList featureList = shape.feature();
        String shapeFuncTag = featureList.uniquetag("shfun");
        ShapeFeature feature = featureList.create(shapeFuncTag, shapeName);
        feature.setDerivedFrom(entity);
        return feature;
    }

    /** Create a field variable.

        @param fieldName a name of the field variable
    */
    public final String createField(String fieldName) {
        // The component scope and a "root." prefix are stripped from the name. Example:
        // "root.comp1.T" with scope "root.comp1." gives "T".
        final String scope = this.getComponentScope();
        if (fieldName.startsWith(scope))
            fieldName = fieldName.substring(scope.length());
        if (fieldName.startsWith("root."))
            fieldName = fieldName.substring("root.".length());
        FieldList fields = model.field();
        String fieldTag = fields.uniquetag("field");
        Field field = fields.create(fieldTag, fieldName);
        field.setDerivedFrom(entity);
        // The field is registered under its short scope name.
        this.getVariableRegistry().addFieldName(field.shortScopeDot() + field.field());
        return fieldTag;
    }

    public final Field getField(String fieldTag) {
        return model.field(fieldTag);
    }

    public String resolveName(String dependentQuantity) {
        return PhysicsApiUtil.findFieldTag(this.getPhysics(), this.entity.shortScopeDot(), dependentQuantity);
    }

    public final Constr createConstr(String[] ids) {
        ConstrList constrs = model.constr();
        String constrTag = constrs.uniquetag("constr");
        Constr constr = constrs.create(constrTag, ids);
        constr.setDerivedFrom(entity);
        return constr;
    }

    /** Creates a constraint feature for the constraint variable k and its constraint force variable r.

        @param c the constraint object
        @param k the constraint variable
        @param r the constraint force variable
    */
    public final ConstrFeature createConstrFeature(Constr c, SymbolicTensor k, SymbolicTensor r) {
        return this.createConstrFeatureArrays(c, new SymbolicTensor[]{ k }, new SymbolicTensor[]{ r });
    }

    /** Creates a constraint feature for the constraint variable array k and its constraint force variable array r.
        Both arrays must have one entry per shape function of the constraint.

        @param c the constraint object
        @param k the constraint variable array
        @param r the constraint force variable array
    */
    public final ConstrFeature createConstrFeatureArrays(Constr c, SymbolicTensor[] k, SymbolicTensor[] r) {
        // One constraint and one constraint force per shape function. Only component 0 of each
        // tensor is used, stored at a 1-based index.
        int shapeCount = c.shape().length;
        if (k.length != shapeCount)
            throw new IllegalArgumentException("The length of the constraint variable array must equal the number of shape functions, which is " + shapeCount);
        if (r.length != shapeCount)
            throw new IllegalArgumentException("The length of the constraint force variable array must equal the number of shape functions, which is " + shapeCount);

        String constrFeatureTag = c.feature().uniquetag("constr");
        ConstrFeature cf = (ConstrFeature)c.feature().create(constrFeatureTag);
        cf.setDerivedFrom(entity);
        for (int i = 0; i < k.length; i++) {
            cf.set("constr", i+1, k[i].getComponent(new int[]{0}).toString());
        }
        for (int i = 0; i < r.length; i++) {
            cf.set("constrf", i+1, r[i].getComponent(new int[]{0}).toString());
        }
        return cf;
    }

    public final Coeff createCoeff(String[] ids, int[] orders, Frame frame) {
        String coeffTag = model.coeff().uniquetag("coeff");
        Coeff coeff = model.coeff().create(coeffTag, ids);
        coeff.setDerivedFrom(entity);
        // One integration rule per order, all in the given frame.
        String[] intRules = new String[orders.length];
        for (int i = 0; i < intRules.length; i++) {
            intRules[i] = this.getIntRule(orders[i], frame.tag(), false);
        }
        coeff.intRule(intRules);
        return coeff;
    }

    public final CoeffFeature getCoeffFeature(Coeff coeff) {
        String coeffFeatureTag = coeff.feature().uniquetag("coeff");
        CoeffFeature cf = (CoeffFeature)coeff.feature().create(coeffFeatureTag);
        cf.setDerivedFrom(entity);
        return cf;
    }

    /**
     * Adds a weak expression to the weak feature of the provider and selection, creating the feature if needed.
     */
    public final Weak createWeak(String weak, Selection selection, VariableInfo vi) {
        if (vi.getProvider() == null)
            throw new RuntimeException("No provider found");

        final String providerID = vi.getProvider().scopeDot();
        HashMap<Selection, Weak> selMap = this.weakCache.get(providerID);
        if (selMap == null) {
            selMap = new HashMap<Selection, Weak>();
            this.weakCache.put(providerID, selMap);
        }
        // A null selection is stored under allSelection, so every global weak expression of a
        // provider shares one feature. Reuse relies on Selection's equals and hashCode.
        Weak w = selMap.get(selection != null ? selection : this.allSelection);
        if (w == null) {
            WeakList weaks = this.model.weak();
            String uid = weaks.uniquetag("weak");
            w = (Weak)weaks.create(uid);
            String[] ids = vi.getProvider().getmatchtag(ModelTags.Analysis.name());
            if (ids != null && ids.length > 0) {
                throw new RuntimeException("Setting analysis on features not implemented yet");
            }
            if (this.getStudyFeature() != null) {
                w.setmatchtag(ModelTags.Analysis.name(), this.getStudyFeature().getmatchtag(ModelTags.Analysis.name()));
            }

            // A null selection makes the feature global; otherwise the selection is copied into
            // the feature's own selection.
            if (selection == null)
                w.selection().global();
            else
                SelectionUtils.copySelection(selection, w.selection());

            w.setDerivedFrom(vi.getProvider());
            selMap.put(selection != null ? selection : this.allSelection, w);
        }
        // Equations are numbered from 1, and each new expression is appended as the next equation
        // of this weak feature.
        int eqIndex = w.getEquations().size() + 1;
        w.weak(eqIndex, weak);

        final String intRuleTag = this.getIntRule(vi.order(), vi.frameTag(), vi.constantDVol());

        // Keeps one integration rule per equation. Missing slots before eqIndex are filled with
        // the first rule's tag, then the rule for this equation is set. Example: 3 equations and 1
        // rule; the 4th equation gets slots 2 and 3 copied from rule 1, then slot 4. Padding
        // requires at least one existing rule.
        int ruleIndex;
        for (ruleIndex = w.getIntrules().size() + 1; ruleIndex < eqIndex; ruleIndex++)
            w.intRule(ruleIndex, ((IntRule)w.getIntrules().get(0)).tag());
        w.intRule(ruleIndex, intRuleTag);

        return w;
    }

    /**
     * Adds the integration of an expression over a selection to a scalar coupling element. An existing
     * element for the selection or the operator name is reused where possible.
     *
     * @param intOpName Name of the integration variable, must start with "root.".
     * @param expression Expression to be integrated.
     * @param selection Selection to integrate over.
     * @param vi Variable info giving the provider, integration order and frame.
     */
    public Element createElement(String intOpName, String expression, Selection selection, VariableInfo vi) {
        // Names in the expression are completed relative to the entity's scope, or the provider's
        // appl mode when no entity is set. Then the root prefix is stripped and the result is
        // converted with the unit converter.
        String currentScope = entity == null ? vi.getModelApplMode().scopeDot() : entity.scopeDot();
        String completeExpr = getVariableRegistry().replaceWithCompleteNames(expression, currentScope);
        completeExpr = ExpressionConverter.convert(getVariableRegistry().checkRemoveRoot(completeExpr), getUnitConverter(), new boolean[] {false});

        // The name is checked for the "root." prefix before it is normalized.
        if (!intOpName.startsWith("root."))
            throw new RuntimeException("Illegal integration name detected.");
        intOpName = StringUtil.normalize(intOpName);
        Element result = null;
        ElemFeature feature = null;
        ElemList elems = model.elem();
        boolean needToAddVar = true;
        int foundPos = 0;

        // Only scalar coupling elements that have a derived-from entity are candidates. A src
        // whose selection equals the requested one fixes the element.
        for (Iterator<Element> it = elems.iterator(); it.hasNext();) {
            Element e = it.next();
            if (e.getDerivedFrom() == null || !e.getElemType().equals("elcplscalar"))
                continue;

            for (Iterator<ElemFeature> it2 = e.src().iterator(); it2.hasNext();) {
                ElemFeature ef = it2.next();
                if (SelectionUtils.equalSelections(ef.selection(), selection)) {
                    feature = ef;
                    result = e;
                    break;
                }
            }
            // Positions of "var" are 1-based. If the operator name is already a variable of this
            // element, its existing slot is reused and no new variable is added.
            int varIndex = 0;
            for (Iterator<ElemFeature> it2 = e.field("var").pos().iterator(); it2.hasNext();) {
                ElemFeature ef = it2.next();
                varIndex++;
                if (ef.getValue().equals(intOpName)) {
                    result = e;
                    needToAddVar = false;
                    foundPos = varIndex;
                }
            }
            // The first element matching by selection or by operator name is used. A selection
            // match stops only the src scan; the var scan of that element still runs.
            if (result != null)
                break;
        }

        if (result == null) {
            // create a new element for scalar integration
            result = elems.create(elems.uniquetag("elem"), "elcplscalar");
            String[] ids = vi.getProvider().getmatchtag(ModelTags.Analysis.name());
            if (ids != null && ids.length > 0) {
                throw new RuntimeException("Setting analysis on features not implemented yet");
            }
            if (this.getStudyFeature() != null) {
                result.setmatchtag(ModelTags.Analysis.name(), this.getStudyFeature().getmatchtag(ModelTags.Analysis.name()));
            }

            result.setDerivedFrom(vi.getProvider());
            result.set("var", new String[0]);
            result.set("global", new String[0]);
        }

        // A new variable takes the next 1-based slot. Example: 2 existing vars give pos 3, and
        // "global" records "3".
        int pos = (needToAddVar) ? result.field("var").pos().size() + 1 : foundPos;
        if (needToAddVar) {
            // add the variable to the element
            result.field("var").pos().create("string", intOpName);
            result.field("global").pos().create("string", String.valueOf(pos));

            // update all src fields to account for the added variable
            for (Iterator<ElemFeature> it = result.src().iterator(); it.hasNext();) {
                ElemFeature ef = it.next();
                ef.field("expr").pos().create("array");
                ef.field("ipoints").pos().create("array");
                ef.field("frame").pos().create("array");
            }
        }

        // A selection not yet present gets its own src, with pos empty slots so its arrays line up
        // with the variable list.
        if (feature == null) {
            // create a separate src for different selection
            String srcId = result.src().uniquetag("src");
            feature = result.src().create(srcId);
            SelectionUtils.copySelection(selection, feature.selection());
            feature.set("expr", new String[pos][0]);
            feature.set("ipoints", new String[pos][0]);
            feature.set("frame", new String[pos][0]);
        }

        final String intRuleTag = this.getIntRule(vi.order(), vi.frameTag(), vi.constantDVol());
        // index() is 0-based, while the element expects 1-based point numbers. Example: rule index
        // 0 is stored as "1".
        final int intRuleIndex = model.intRule().index(intRuleTag);

        feature.field("expr").pos(pos).pos().create("string", completeExpr);
        // Set the point number as 1-based index
        feature.field("ipoints").pos(pos).pos().create("string", String.valueOf(intRuleIndex+1));
        feature.field("frame").pos(pos).pos().create("string", model.frame(vi.frameTag()).identifier());

        return result;
    }

    /**
     * Creates an integration coupling operator.
     *
     * @param operation The name of the operator.
     * @param srcFrame The frame in which the integration takes place.
     * @param intOrder The integration order to use.
     * @param appendScopeDot if true, the operator name is the scope of operation followed by the generated tag.
     * @return The tag of the coupling operator.
     */
    public final String createIntegrationOperator(String operation, FrameType srcFrame, int intOrder, boolean appendScopeDot) {
        CplList cpls = model.cpl();
        String expression = operation;
        // The scope prefix of the name is kept, and only the base name is made unique.
        String scopeDot = StringUtil.getScopePrefix(expression);
        String tag = cpls.uniquetag(StringUtil.getBaseName(operation));

        // With the flag set, the operator name becomes the scope prefix plus the generated tag, so
        // a clash of base names still gives distinct names.
        if (appendScopeDot)
            expression = scopeDot + tag;
        Cpl cpl = cpls.create(tag, "Integration", this.getGeomTag());
        cpl.setDerivedFrom(entity);
        cpl.set("opname", expression);
        cpl.set("intorder", intOrder);
        Frame frame = applMode.getFrame(srcFrame);

        cpl.set("frame", frame.identifier());

        // Names without "root." are registered relative to the entity scope.
        if (!expression.startsWith("root."))
            expression = this.entity.scopeDot() + expression;
        this.getVariableRegistry().addFunctions(expression, this.entity.shortScopeDot());

        return tag;
    }

    private String createCplOperator(String op, String type, String... lbls) {
        CplList cpls = model.cpl();
        String tag = cpls.uniquetag(StringUtil.getBaseName(op));
        // The first label, if any, becomes the operator name; otherwise the generated tag is used.
        String expression = (lbls.length>0)?lbls[0]:tag;
        Cpl cpl = cpls.create(tag, type, this.getGeomTag());
        cpl.set("opname", expression);
        cpl.set("points", "node");
        cpl.setDerivedFrom(entity);

        if (!expression.startsWith("root."))
            expression = this.entity.scopeDot() + expression;
        this.getVariableRegistry().addFunctions(expression, this.entity.shortScopeDot());

        return tag;
    }

    /** Creates a minimum coupling operator. */
    public final String createMinimumOperator(String operation, String... lbls) {
        return createCplOperator(operation, "Minimum", lbls);
    }

    /** Creates a maximum coupling operator. */
    public final String createMaximumOperator(String operation, String... lbls) {
        return createCplOperator(operation, "Maximum", lbls);
    }


    /**
     * Creates a general extrusion coupling operator and adds a variable for it.
     *
     * @param op The name of the operator.
     * @param srcFrame The source frame.
     * @param dstMap The destination map.
     * @param isAbsoluteVariableName if true, the operator name is the scope of op followed by the generated tag.
     * @param method The extrusion method.
     * @return The tag of the coupling operator.
     */
        public final String createGeneralExtrusion(String op, FrameType srcFrame, String[] dstMap, boolean isAbsoluteVariableName, String method) {
        CplList cpls = model.cpl();
        String expression = op;
        String scopeDot = StringUtil.getScopePrefix(expression);
        String tag = cpls.uniquetag(StringUtil.getBaseName(op));

        if(isAbsoluteVariableName)
            expression = scopeDot + tag;
        Cpl cpl = cpls.create(tag, "GeneralExtrusion", this.getGeomTag());
        cpl.setDerivedFrom(entity);
        cpl.set("opname", expression);
        cpl.set("srcframe", srcFrame.getFrame(model.geom(this.getGeomTag())).identifier());
        cpl.set("dstmap",dstMap);
        cpl.set("method", method);
        if (!expression.startsWith("root."))
            expression = this.entity.scopeDot() + expression;
        this.getVariableRegistry().addFunctions(expression, this.entity.shortScopeDot());
        // The operator is also added as a non-plotted scalar variable on the global selection.
        this.varData.addScalarVariable(expression, null, this.getSelection(), VariableInfo.xmesh(this.entity).description("Extrusion defined variable").doPlot(false));
       return tag;
    }


    /**
     * Creates an average coupling operator and adds a variable for it.
     *
     * @param op The name of the averaging operator.
     * @param srcFrame The frame in which the average is taken.
     * @param isAbsoluteVariableName if true, the operator name is the scope of op followed by the generated tag.
     * @return The tag of the coupling operator.
     */
    public final String createAverageOperator(String op, FrameType srcFrame, boolean isAbsoluteVariableName) {
        CplList cpls = model.cpl();
        String expression = op;
        String scopeDot = StringUtil.getScopePrefix(expression);
        String tag = cpls.uniquetag(StringUtil.getBaseName(op));

        if(isAbsoluteVariableName)
            expression = scopeDot + tag;
        Cpl cpl = cpls.create(tag, "Average", this.getGeomTag());
        cpl.setDerivedFrom(entity);
        cpl.set("opname", expression);
        Frame frame = applMode.getFrame(srcFrame);
        cpl.set("frame", frame.identifier());

        if (!expression.startsWith("root."))
            expression = this.entity.scopeDot() + expression;
        this.getVariableRegistry().addFunctions(expression, this.entity.shortScopeDot());
        this.varData.addScalarVariable(expression, null, this.getSelection(), VariableInfo.xmesh(this.entity).description("Average defined variable").doPlot(false));

        return tag;
    }

    /**
     * Creates a function feature with a table source.
     *
     * @param op Name of the function.
     * @param interpolant Type of the function feature.
     * @param isAbsoluteVariableName if true, the function name is the scope of op followed by the generated tag.
     * @return The function feature tag.
     */
    public final String createTableFunction(String op, String interpolant, boolean isAbsoluteVariableName) {
        FunctionFeatureList dictionaries = model.func();
        String expression = op;
        String scopeDot = StringUtil.getScopePrefix(expression);
        String tag = dictionaries.uniquetag(StringUtil.getBaseName(op));

        if(isAbsoluteVariableName)
          expression = scopeDot + tag;

        FunctionFeature dictionary = (FunctionFeature) dictionaries.create(tag, interpolant);
        dictionary.setDerivedFrom(entity);
        dictionary.set("funcname", expression);
        dictionary.set("source", "table");
        if (!expression.startsWith("root."))
            expression = this.entity.scopeDot() + expression;
        this.getVariableRegistry().addFunctions(expression, this.entity.shortScopeDot());

        return tag;
    }

    /** Get an integration rule with fixed order and name, reusing a cached one if it still exists.

        @param nGaussPt the integration order.
        @param name name of the integration rule.
        @param noJac if true, the Jacobian is disregarded.
    */
    public final String getIntRule(int nGaussPt, String name, boolean noJac) {
        // Cache key is order, frame name and an optional "NoJac" marker. Example: order 4 and name
        // "frm" give "4frm", or "4frmNoJac" when noJac is true.
        String key = nGaussPt + name + (noJac ? "NoJac" : "");
        String tag = varData.getIntRuleCache().get(key);
        // A cached tag is reused only while its rule still exists in the model. Otherwise a new
        // rule replaces the cache entry. The cache lives in the variable manager, so builders
        // sharing it share rules.
        if (tag != null && model.intRule().index(tag) >= 0) {
            return tag;
        }

        tag = model.intRule().uniquetag("intrule");
        varData.getIntRuleCache().put(key, tag);
        IntRule intrule = model.intRule().create(tag, name);
        intrule.setNoJac(noJac);
        // Rules are derived from the model rather than the current entity, since they are shared
        // between entities.
        intrule.setDerivedFrom(model);

        String orderTag = intrule.feature().uniquetag("order");
        IntRuleFeature orderFeature = (IntRuleFeature)intrule.feature().create(orderTag);
        orderFeature.order(nGaussPt);

        return tag;
    }

    /** Get the integration order; 4 when no shape property is set.
     */
    public final int getIntegrationOrder() {
        // Without a shape property the integration order is 4.
        if (this.physics != null && StringUtil.contains(this.physics.prop().tags(), VariableDB.ApiRes.ShapeProperty.name())) {
            IDiscretizationInfo dInfo = this.applMode.getDiscretizationInfo(null);
            String discLevel = this.getDiscretizationLevel(dInfo);
            return dInfo.getIntegrationOrder(discLevel);
        }
        return 4;
    }

    /**
     * Get the default shape function order
     */
    public final int getDefaultShapeOrder() {
        if (this.physics != null && StringUtil.contains(this.physics.prop().tags(), VariableDB.ApiRes.ShapeProperty.name())) {
            IDiscretizationInfo dInfo = this.applMode.getDiscretizationInfo(null);
            String discLevel = this.getDiscretizationLevel(dInfo);
            return dInfo.getShapeOrder(discLevel);
        }
        // No default exists without a shape property, so the caller must not ask for one.
        throw new IllegalArgumentException("Shape_function_order_requested_where_not_set");
    }

    /**
     * Get the shape function order of a dependent variable
     */
    public int getIndex(String dependentQuantity) {
        if (this.physics == null || !StringUtil.contains(this.physics.prop().tags(), VariableDB.ApiRes.ShapeProperty.name()))
            throw new IllegalArgumentException("Shape_function_order_requested_where_not_set");

        String dim = this.physics.shortScopeDot();
        // The physics short scope is stripped before the field lookup; names of no field fall back
        // to the default shape order.
        if (dependentQuantity.startsWith(dim))
            dependentQuantity = dependentQuantity.substring(dim.length());
        PhysicsField field = PhysicsApiUtil.findField(this.physics, dependentQuantity);
        if (field != null) {
            IApplField applField = field.getField();
            IDiscretizationInfo dInfo = this.applMode.getDiscretizationInfo(applField);
            String discLevel = this.getDiscretizationLevel(dInfo);
            return dInfo.getShapeOrder(discLevel);
        }
        return this.getDefaultShapeOrder();
    }

    /**
     * Gets the discretization level that corresponds to the current study step.
     */
    public String getDiscretizationLevel(IDiscretizationInfo dInfo) {
        if (this.physics == null || !StringUtil.contains(this.physics.prop().tags(), VariableDB.ApiRes.ShapeProperty.name()))
            throw new IllegalArgumentException("Shape_function_order_requested_where_not_set");

        if (dInfo == null)
            dInfo = this.applMode.getDiscretizationInfo(null);
        StudyFeature sf = this.getStudyFeature();
        ParameterContainer props = this.physics.prop(VariableDB.ApiRes.ShapeProperty.name());
        if (sf != null) {
            // A study step naming a discretization other than "physics" reads the level from that
            // feature instead of the shape property.
            String disc = sf.discretization(this.physics.tag());
            if (!disc.equals("physics"))
                props = this.physics.feature(disc);
        }
        return dInfo.getLevel(props);
    }

    public final Ode getOde(String name, boolean generate) {
        GenericModelEntityList odes = this.model.ode();
        // With generate false the name is used as the tag as given.
        final String odeTag = generate ? odes.uniquetag(name) : name;
        Ode ode = (Ode)odes.create(odeTag);
        ode.setDerivedFrom(this.entity);
        this.getVariableRegistry().addFieldName(ode.shortScopeDot() + ode.tag());
        return ode;
    }

    public final void addOdeVariables(Ode ode, String[] states, List<SymbolicTensor> odes) {
        // States and equations pair by index; each equation must be scalar, and only its component
        // 0 is used.
        if (states.length != odes.size())
            throw new IllegalArgumentException("The number of states and equations have to be equal.");

        ode.state(states);
        for (int i = 0; i < odes.size(); i++) {
            if (!odes.get(i).isScalar())
                throw new PhysicsAPIException("Variable_object_with_ODE_equation_must_be_scalar");
            ode.ode(states[i], odes.get(i).getComponent(new int[]{0}).toString());
        }
    }

    public final Ode[] getOdes() {
        List<Ode> result = new ArrayList<Ode>();
        for (Iterator it = this.model.ode().iterator(); it.hasNext();) {
            Ode ode = (Ode)it.next();
            ModelEntity owner = ode.getDerivedFrom();
            if (owner != null && owner.equals(this.entity))
                result.add(ode);
        }
        return result.toArray(new Ode[result.size()]);
    }

    public final void addOdeVariables(Ode ode, List<SymbolicTensor> odes) {
        for (int i = 0; i < odes.size(); i++) {
            if (!odes.get(i).isScalar())
                throw new PhysicsAPIException("Variable_object_with_ODE_equation_must_be_scalar");
            // Equations are stored as 1-based weak terms, one per list entry.
            ode.weak(i+1, odes.get(i).toString());
        }
    }

    /**
     * Adds the global constraint expression = 0 with the given constraint force: an ODE of the
     * entity with one Lagrange multiplier state per component and the weak terms
     * -(expression*test(lm)+force*lm).
     */
    public final void addGlobalConstraint(SymbolicTensor expression, SymbolicTensor force) {
        // Adds expression = 0 as global ODE states, one per component, with weak terms
        // -(e)*test(s)-(f)*s. Does nothing when the entity is not enabled.
        if (!this.isEnabled())
            return;
        int n = expression.getComponents().length;
        String lm = this.entity.tag() + VariableDB.ApiRes._lm.name();
        Ode ode = this.getOde(lm, true);
        String[] states = new String[n];
        List<SymbolicTensor> weak = new ArrayList<SymbolicTensor>();
        for (int i = 0; i < n; i++) {
            // One component uses the base name; several are numbered from 1. Example: entity tag
            // "x1" with 2 components gives "x1_lm1" and "x1_lm2".
            states[i] = n == 1 ? lm : lm + (i + 1);
            String e = expression.getComponents()[i].assembleText();
            String f = force.getComponents()[i].assembleText();
            // force must have at least as many components as expression.
            weak.add(new SymbolicTensor("-(" + e + ")*test(" + states[i] + ")-(" + f + ")*" + states[i]));
        }
        ode.state(states);
        this.addOdeVariables(ode, weak);
    }

    public final Init getInit() {
        GenericModelEntityList inits = this.model.init();
        Init init = (Init)inits.create(inits.uniquetag("init"));
        init.setDerivedFrom(this.entity);
        return init;
    }

    public final String getGeomTag() {
        return this.geomTag;
    }

    /** Get the scalar field dependent variable for a physical quantity.
        @param quantity the physical quantity of the field
        @param args optional suffix of the field id
     */
    public final ShapedVariable getQuantityVariable(IPhysicalQuantity quantity, String... args) {
        PhysicsField f = null;
        String fieldName = null;
        String physicalQuantity = quantity.fieldName();
        // The optional suffix is appended to the quantity's field name.
        if (args.length > 0) {
            physicalQuantity += args[0];
        }
        for (Iterator<PhysicsField> it = this.applMode.getModelApplMode().field().iterator(); it.hasNext();) {
            PhysicsField ff = it.next();
            if (ff.getApplfieldID().equals(physicalQuantity)) {
                // The field id must match exactly one field, and that field must have a fixed
                // length.
                if (f != null)
                    throw new RuntimeException("No unique field name found with physical quantity id: " + physicalQuantity);
                f = ff;
                if (this.applMode.getApplField(physicalQuantity).isVarDim() || (this.applMode.getApplField(physicalQuantity).getAllowedDim().length > 1)) {
                    throw new RuntimeException("This version of getDependentVariable must not be used with fields of variable length");
                }
                fieldName = f.field();
            }
        }
        if (fieldName == null)
            throw new RuntimeException("No field name found with physical quantity id: " + physicalQuantity);
        return this.getVariableByName(fieldName);
    }

    /*
     * Looks up a variable by name
     * Supports both relative and absolute names, for example "temp" or "root.mod1.temp"
     */
    public final ShapedVariable getVariableByName(String fieldName) {
        ShapedVariable var = null;
        // Relative names are tried with the short scope first, then with the full scope.
        if (fieldName.startsWith("root."))
            var = this.varData.findShapedVariable(fieldName, this.entity);
        else {
            var = this.varData.findShapedVariable(this.entity.shortScopeDot() + fieldName, this.entity);
            if (var == null)
                var = this.varData.findShapedVariable(this.entity.scopeDot() + fieldName, this.entity);
        }
        return var;
    }

    /** Get the component variables of a vector field dependent variable */
    public final ShapedVariable[] getQuantityVariables(IPhysicalQuantity physicalQuantity) {
    	return this.getVariablesByName(physicalQuantity.fieldName());
    }

    /** Get the component variables of a vector field dependent variable
        @param physicalQuantity the application field id
     */
    public final ShapedVariable[] getVariablesByName(String physicalQuantity) {
        PhysicsField f = null;
        for (Iterator<PhysicsField> it = this.applMode.getModelApplMode().field().iterator(); it.hasNext();) {
            PhysicsField ff = it.next();
            if (ff.getApplfieldID().equals(physicalQuantity)) {
                if (f != null)
                    throw new RuntimeException("No unique field name found with physical quantity id: " + physicalQuantity);
                f = ff;
            }
        }

        if (f == null)
            throw new RuntimeException("No field name found with physical quantity id: " + physicalQuantity);

        String[] components = f.component();
        String[] componentNames = StringUtil.prefixAll(this.entity.shortScopeDot(), components);

        Vector<ShapedVariable> vars = new Vector<ShapedVariable>();
        for (String var : componentNames) {
            ShapedVariable r = this.getVariableRegistry().findShapedVariable(var, this.entity);
            // A component without a variable is replaced by the constant 0 in the current frame.
            if (r != null)
                vars.add(r);
            else
                vars.add(new ShapedVariable(this.applMode.getFrame(this.getFrameType()), "0"));
        }

        return vars.toArray(new ShapedVariable[0]);
    }

    /** Get a symbolic variable from a variable data base.
        @param vData variable object class
    */
    public final SymbolicTensor createVariable(VariableDataBase vData) {
        return new SymbolicTensor(this.getCurrentValueSpec(), new ScopedNameBuilder(this).withSuffix(getVariableName(vData)), vData.name(), vData.size());
    }

    /** Get a symbolic variable from a variable data base in the given space.
        @param vData variable object class
    */
    public final SymbolicTensor createVariable(VariableDataBase vData, AbstractDim sdim) {
        return new SymbolicTensor(sdim, new ScopedNameBuilder(this).withSuffix(getVariableName(vData)), vData.name(), vData.size());
    }

    /** Get a symbolic variable from a physical constant.
    @param context the physical constant
    */
    public final SymbolicTensor createConstantVariable(PhysicalConstantID context) {
        return new SymbolicTensor(context.varName());
    }

    /** Get a symbolic variable from a variable data base with a prefixed name.
        @param vData variable object class
    */
    public final SymbolicTensor createSelectedVariable(VariableDataBase vData, String selectionName, Selection selection) {
        return new SymbolicTensor(this.getCurrentValueSpec(), new ScopedNameBuilder(this).withSuffix(selectionName + this.getVariableName(vData)), vData.name(), vData.size());
    }

    /*
     * Creates a symbolic variable object for a parameter value.
     * The size of the tensor corresponds to the dimensions of the
     * parameter spec. A parameter without dimensions gives a
     * constant column vector of its values.
     */
    public final SymbolicTensor createParamVariable(String param, ParameterContainer externals) {
        return createParamVariableDims(param, externals, this.getCurrentValueSpec(), -1);
    }

    /*
     * Creates a symbolic variable object for a parameter value
     * in the given external and internal spaces.
     */
    public final SymbolicTensor createParamVariable(String param, ParameterContainer externals, AbstractDim externalDimension, AbstractDim internalDimension ) {
        return createParamVariableImpl(param, externals, externalDimension, internalDimension, -1);
    }

    /*
     * Creates a symbolic variable object for a parameter value,
     * mapping the space through the feature when the parameter
     * has spatial dimensions.
     */
    private final SymbolicTensor createParamVariableDims(String param, ParameterContainer externals,
            AbstractDim sdim, int varIndex) {
        ParamSpec spec = externals.getSpec(param);
        int dims[] = spec.getDims(varIndex < 0 ? 1 : 2);

        AbstractDim edim = null;
        // Only parameters with spatial dimensions are mapped through the feature's value space;
        // others keep sdim.
        if (!VariableUtils.hasSpatialDims(dims))
            edim = sdim;
        else
            edim = applyValueSpec(sdim);
        return createParamVariableImpl(param, externals, edim, sdim, varIndex);
    }

    /*
     * Creates a symbolic variable object for a parameter value.
     * A varIndex below zero uses the whole matrix, otherwise
     * the indexed matrix.
     */
    private final SymbolicTensor createParamVariableImpl(String param, ParameterContainer externals,
            AbstractDim edim, AbstractDim idim, int varIndex) {
        ParamSpec spec = externals.getSpec(param);
        int dims[] = spec.getDims(varIndex < 0 ? 1 : 2);

        SymbolicTensor dPre = null;

        // A parameter without dimensions gives a column vector of all its values. Example: 3
        // values give a 3-by-1 tensor in a 3-dimensional space.
        if (dims[0] == 0) {
            ParamValue v = externals.getParamValue(param);
            return new SymbolicTensor(new NDimCoordsys(v.length()), null, v.getMatrix(new int[] {v.length(), 1}));
        }
        // A negative varIndex reads the whole matrix with getDims(1). Otherwise the indexed matrix
        // is read with getDims(2).
        if (varIndex < 0)
            dPre = new SymbolicTensor(edim, null, externals.getParamValue(param).getMatrix(dims));
        else
            dPre = new SymbolicTensor(edim, null, externals.getParamValue(param).getMatrix(varIndex, dims));

        // Each index of the value is converted from the external space edim into the internal
        // space idim.
        SymbolicTensor v = new SymbolicTensor(idim, null, "tmp", dims);
        int order = v.getFrames().length;
        for (int i = 0; i < order; i++) {
            dPre = v.convertFrame(dPre, i, i);
        }
        return dPre;
    }

    /*
     * Maps every index of the tensor into the given space.
     */
    private SymbolicTensor toSpace(SymbolicTensor var, AbstractDim space) {
        SymbolicTensor v = new SymbolicTensor(space, null, "tmp", var.getDims());
        SymbolicTensor result = var;
        for (int i = 0; i < v.getFrames().length; i++) {
            result = v.convertFrame(result, i, i);
        }
        return result;
    }

    /** Get a symbolic variable from a variable data base named after the given subfeatures.
        @param vData variable object class
    */
    public final SymbolicTensor createVariableWithNames(VariableDataBase vData, String [] subfeatureNames) {
        return new SymbolicTensor(this.getCurrentValueSpec(), new HierarchySelection(this.applMode, subfeatureNames).withSuffix(getVariableName(vData)), vData.name(), vData.size());
    }

    /**
     * @return an expression variable info for the current entity
     * @see VariableInfo
     */
    public VariableInfo getVariableInfo() {
        return VariableInfo.expression(this.entity);
    }

    /**
     * @param shapeID The shape order.
     * @return a shape variable info
     * @see VariableInfo
     */
    public VariableInfo getVariableInfo(int shapeID) {
        return VariableInfo.shape(shapeID, this.entity);
    }

    /**
     * Returns a weak variable info with the default integration order in the current frame;
     * no frame is set for zero-dimensional interfaces.
     *
     * @return a weak variable info
     * @see VariableInfo
     */
    public VariableInfo getDefaultVariableInfo() {
    	String tag = null;
    	// Zero-dimensional interfaces have no frame, so the tag stays null.
    	if (!SDimType.ZEROD.equals(this.applMode.getSDimType())) {
    		tag = this.applMode.getFrame(this.getFrameType()).tag();
    	}
        return VariableInfo.weak(this.getIntegrationOrder(), tag, this.entity);
    }

    /**
     * @param order The integration order.
     * @param frame The frame type.
     * @return a weak variable info
     * @see VariableInfo
     */
    public VariableInfo getVariableInfo(int order, FrameType frame) {
        return VariableInfo.weak(order, this.applMode.getFrame(frame).tag(), this.entity);
    }

    /** Adds definition of a variable on the default selection.
        */
    public final SymbolicTensor addVariable(VariableDataBase inSID, SymbolicTensor var, VariableInfo vi) {
        VariableInfo modvi = getParamVariableInfo(inSID.spec(), vi);
        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(this.getScope(), this.getVariableName(inSID));

        SymbolicTensor dPre = var.copyWith(var.getFrames(), var.getDims());
        dPre.appendToAll(inSID.name(), nameBuilder);

        varData.addVariableForKey(nameBuilder.resolve(inSID.name()), dPre, var, this.getSelection(), modvi);

        return dPre;
    }

    /*
     * Returns a copy of the variable information where the
     * description, id, unit and sub application are taken
     * from the spec and this builder if not set
     */
    public VariableInfo getParamVariableInfo(ParamSpec spec, VariableInfo vi) {
        // Fields already set on vi take precedence over the spec; the caller's vi is left
        // unchanged.
        VariableInfo pvi = vi.copy();
        if (pvi.description() == null)
            pvi.description(spec.getDescr());
        if (pvi.id() == null)
            pvi.id(spec.getPhysicalIdentifier());
        // A unit is taken from the spec only when there is no physical id, even after the spec's
        // id has been filled in.
        if (pvi.id() == null && vi.unit() == null)
            pvi.unit(spec.getUnit(this.entity));
        if (pvi.subApp() == null)
            pvi.subApp(this.subApp);
        return pvi;
    }

    /** Adds definition of a variable on the default selection.
    * @param vars VarAssign tuples applied to the default variable info
    */
    public final SymbolicTensor addVariable(VariableDataBase inSID, SymbolicTensor var, Appl2Model.VarAssign... vars) {
        VariableInfo vi = PhysicsApiUtil.applyAssignments(this.getVariableInfo(), vars);
        return this.addVariable(inSID, var, vi);
    }

    public final SymbolicTensor addNamedVariable(VariableDataBase inSID, SymbolicTensor var, String prefix, Appl2Model.VarAssign... vars) {
        VariableInfo vi = PhysicsApiUtil.applyAssignments(this.getVariableInfo(), vars);
        return this.addVariable(inSID, new NamedVariable(var, prefix.trim() + this.getVariableName(inSID)), vi);
    }

    /**
     * Adds a variable whose name is given a prefix.
     */
    public final SymbolicTensor addNamedVariable(VariableDataBase inSID, String var, SymbolicTensor dPre, VariableInfo vi) {
        return this.addVariable(inSID, new NamedVariable(dPre, var.trim() + this.getVariableName(inSID)), vi);
    }

    public final void createPhysicsArrays(String[] g, String[] gf) {
        this.createEpsilonElement(g, gf);
    }

    public final void addBoundConstraints(String[] gbar, String[] fbar, String[] gu) {
        // Each call creates its own constraint element, using the same array for constraints and
        // constraint forces, with its own set of names.
        Element eq = this.createEpsilonElement(gbar, gbar);
        eq.set("nname", "NP");
        eq.set("nfname", "NPF");
        eq.set("mname", "MP");
        eq = this.createEpsilonElement(fbar, fbar);
        eq.set("nname", "NLB");
        eq.set("nfname", "NFLB");
        eq.set("mname", "MLB");
        eq = this.createEpsilonElement(gu, gu);
        eq.set("nname", "NUB");
        eq.set("nfname", "NFUB");
        eq.set("mname", "MUB");
    }

    /**
     * The element named "globalepspec" is created only once per model. Each call adds a new
     * constraint element.
     */
    private Element createEpsilonElement(String[] De, String[] ebar) {
        ElemList elems = model.elem();
        if (!StringUtil.contains(elems.tags(), "globalepspec")) {
            Element gespec = elems.create("globalepspec", "elepspec");
            gespec.set("g", new String[] {"0"});
            gespec.field().create("geom", "array").pos().create("record").set("ep", new String[] {"1"});
            gespec.setDerivedFrom(this.getModelEntity());
        }
        Element gbc = elems.create(elems.uniquetag("gconstr"), "elpconstr");
        gbc.setDerivedFrom(this.getModelEntity());
        gbc.set("g", new String[] {"0"});
        ElemFeature feature = gbc.field().create("geomdim", "array").pos().create("array").pos().create("record");

        feature.set("ind", new String[][] {new String[] {"1"}});
        String[] expr = new String[De.length];
        String[] fexpr = new String[ebar.length];

        IUnitConverter c = this.entity.getConverter();

        // ebar must have at least as many entries as De. Each expression is completed in the
        // entity's scope, stripped of root and unit converted.
        for (int i = 0; i < De.length; i++) {
            expr[i] = this.varData.replaceWithCompleteNames(De[i], this.entity.scopeDot());
            expr[i] = this.varData.checkRemoveRoot(expr[i]);
            expr[i] = ExpressionConverter.convert(expr[i], c, new boolean[] {false});

            fexpr[i] = this.varData.replaceWithCompleteNames(ebar[i], this.entity.scopeDot());
            fexpr[i] = this.varData.checkRemoveRoot(fexpr[i]);
            fexpr[i] = ExpressionConverter.convert(fexpr[i], c, new boolean[] {false});
        }
        feature.set("constr", new String[][] {expr});
        feature.set("constrf", new String[][] {fexpr});
        // One constraint point marker, "1", per constraint expression.
        String[][] dims = new String[][] {new String[De.length]};
        Arrays.fill(dims[0], "1");
        feature.set("cpoints", dims);
        return gbc;
    }

    public final SymbolicTensor createSelectedVariable(VariableDataBase vData, SymbolicTensor var, Selection sel, Appl2Model.VarAssign... vars) {
        VariableInfo vi = PhysicsApiUtil.applyAssignments(this.getVariableInfo(), vars);
        return this.createSelectedVariable(vData, var, sel, vi);
    }

    public final SymbolicTensor createNamedSelectedVariable(VariableDataBase vData, String prefix, SymbolicTensor var, Selection sel, VariableInfo... vi) {
        return this.createSelectedVariable(vData, new NamedVariable(var, prefix.trim() + this.getVariableName(vData)), sel, vi.length == 0 ? this.getVariableInfo() : vi[0]);
    }

    /**
     * Adds a variable with a prefixed name on a selection.
     *
     * @param vData VariableData specifying the name and size of the variable
     * @param prefix prefix of the variable name
     * @param var SymbolicTensor from which the value of the variable is taken
     * @param sel selection on which the variable is defined
     * @param dim the space whose selection restricts sel
     * @param vi optional variable info, defaults to an expression variable info
     */
    public final SymbolicTensor createNamedSelectedVariable(VariableDataBase vData, String prefix, SymbolicTensor var, Selection sel, AbstractDim dim, VariableInfo... vi) {
        return this.createSelectedVariable(vData, new NamedVariable(var, prefix.trim() + this.getVariableName(vData)), sel, dim, vi.length == 0 ? this.getVariableInfo() : vi[0]);
    }

    /**
     * Adds a variable on a selection restricted by the selection of the space.
     *
     * @param vData VariableData specifying the name and size of the variable
     * @param var SymbolicTensor from which the value of the variable is taken
     * @param sel selection on which the variable is defined
     * @param dim the space whose selection restricts sel
     * @param vi variable info
     */
    public final SymbolicTensor createSelectedVariable(VariableDataBase vData, SymbolicTensor var, Selection sel, AbstractDim dim, VariableInfo vi) {
        Selection modSel = sel;
        if (dim.hasSelection()) {
            // sel is restricted by dim's selection at the highest dimension of sel.
            modSel = modSel.intersection(dim.getSelection(ArrayUtils.max(sel.dimension())));
        }
        return this.createSelectedVariable(vData, var, modSel, vi);
    }

    /**
     * Adds a variable on a selection.
     *
     * @param inSID VariableData specifying the name and size of the variable
     * @param var SymbolicTensor from which the value of the variable is taken
     * @param sel selection on which the variable is defined
     * @param vi variable info
     */
    public final SymbolicTensor createSelectedVariable(VariableDataBase inSID, SymbolicTensor var, Selection sel, VariableInfo vi) {
        VariableInfo modvi = getParamVariableInfo(inSID.spec(), vi);
        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(this).withSuffix(this.getVariableName(inSID));

        SymbolicTensor dPre = var.copyWith(var.getFrames(), var.getDims());
        dPre.appendToAll(inSID.name(), nameBuilder);
        varData.addVariableForKey(nameBuilder.resolve(inSID.name()), dPre, var, sel, modvi);

        return dPre;
    }

    //=================================================================================
    // Shape variables and sub-variables
    //=================================================================================

    /** Creates a sub-variable of a shape variable.

    @param physicalQuantity the physical quantity of the sub-variable
    @param subVar the sub-variable to be added to the model.
    @param description a textual description.
    @param sel the selection of the sub-variable.
    @param assigns additional properties applied to the variable info
     */
     public final ShapedVariable createSubVariable(IPhysicalQuantity physicalQuantity, ShapedVariable subVar, String description, Selection sel, VarAssign... assigns) {
        if (subVar.getScope() == null)
            subVar.setScope(entity.shortScopeDot());
        int index = -1;
        // ODE variables have no shape order and keep index -1.
        if (!(subVar instanceof OdeVariable)) {
            index = this.getIndex(subVar.getFullName());
        }
        VariableInfo vi  = VariableInfo.shape(index, this.entity).
            description(description).
            announce(true).
            id(physicalQuantity);

        vi = PhysicsApiUtil.applyAssignments(vi, assigns);

        return this.createSubVariable(subVar, sel, vi);
    }

    /** Creates a sub-variable on a selection restricted by the selection of the space.

    @param subVar the sub-variable to be added to the model.
    @param sel the selection of the sub-variable.
    @param sdim the space whose selection restricts sel
    @param vi determines the type of the sub-variable
     */
    public final ShapedVariable createSubVariable(ShapedVariable subVar, Selection sel, AbstractDim sdim, VariableInfo vi) {
        Selection modSel = sel;
        if (sdim.hasSelection()) {
            modSel = modSel.intersection(sdim.getSelection(ArrayUtils.max(sel.dimension())));
        }
        return this.createSubVariable(subVar, modSel, vi);
    }

    /** Creates a sub-variable, which must be of shape or XMesh type.

    @param osubVar the sub-variable to be added to the model.
    @param sel the selection of the sub-variable; constraint variables use a selection of dimension 0 instead.
    @param ovi determines the type of the sub-variable
     */
    public final ShapedVariable createSubVariable(ShapedVariable osubVar, Selection sel, VariableInfo ovi) {
        if (osubVar.getScope() == null)
            osubVar.setScope(ovi.getProvider().shortScopeDot());

        VariableInfo vi = ovi.copy();
        VariableInfo modvi = applyRealValueType(osubVar.getFullName(), vi);

        Selection modSel = sel;

        // Only shape and XMesh infos are accepted here; other kinds go through the variable
        // methods above.
        if (!(modvi.type().equals(VariableInfo.Type.Shape) || modvi.type().equals(VariableInfo.Type.XMesh)))
            throw new RuntimeException("Variable must be of a shape or XMesh type");

        osubVar.updateShapes(this, modvi);
        if (modvi.subApp() == null)
            modvi.subApp(this.subApp);

        // Constraint variables are defined on the dimension-0 selection of the geometry instead of
        // sel.
        if (modvi.isConstrVar()) {
            modSel = new SimpleSelection(this.getModel(), this.getGeomTag(), 0);
        }

        // The variable itself is registered before its time and spatial derivatives.
        varData.addVariable(osubVar, osubVar, modSel, modvi);
        PhysicsApiUtil.addTimeDerivatives(this, osubVar, modSel, modvi);
        PhysicsApiUtil.addSpatialDerivativeVariables(this, osubVar, modSel, modvi, 0);

        if (modvi.addSpatialDerivatives()) {
            osubVar.applyShapes(this, modSel, modvi);
        }
        return osubVar;
    }

    /**
     * The value type list of the shape property is indexed by the field's position in the appl
     * mode's field ids. A field not found, or beyond the list, leaves vi unchanged.
     */
    private VariableInfo applyRealValueType(String field, VariableInfo vi) {
        // Apply the value type from the shape property
        if ((this.applMode != null) && this.applMode.hasProp(VariableDB.ApiRes.ShapeProperty.name())) {
            String dim = this.physics.shortScopeDot();
            if (field.startsWith(dim))
                field = field.substring(dim.length());
            PhysicsField pField = PhysicsApiUtil.findField(this.physics, field);
            if (pField != null) {
                String[] valueType = this.physics.prop(VariableDB.ApiRes.ShapeProperty.name()).getStringArray(VariableDB.ApiRes.valueType.name());
                int fieldIndex = ArrayUtils.indexOf(this.applMode.getFieldIDs(), pField.getApplfieldID());
                if (fieldIndex >= 0 && fieldIndex < valueType.length) {
                    // "automatic" asks the field whether its imaginary part is ignored in the
                    // current study. Any other value is real only when it is "real".
                    if (VariableDB.ApiRes.automatic.name().equals(valueType[fieldIndex])) {
                        vi.realValueType(pField.getField().ignoreImaginaryPart(this.getStudyFeature(), pField));
                    } else {
                        vi.realValueType("real".equals(valueType[fieldIndex]));
                    }
                }
            }
        }
        return vi;
    }

    /** Creates a variable scoped to a feature of a physics interface. Features that are not directly
        contained in a physics interface give the constant 0.

    @param vData the variable data
    @param condition the feature that scopes the variable
    @param vi the variable info
     */
    public final SymbolicTensor createReferenceVariable(VariableDataBase vData, PhysicsFeature condition, VariableInfo vi) {
        SymbolicTensor result;
        // Only features whose container's container is a physics interface get a variable. The
        // others give the constant 0 and register nothing.
        if (condition.getContainer().getContainer() instanceof Physics) {
            VariableInfo modvi = getParamVariableInfo(vData.spec(), vi);
            this.varData.addScalarVariable(condition.scopeDot() + vData.name(), null, this.getSelection(), modvi);
            result =  new SymbolicTensor(condition.scopeDot() + vData.name());
        } else {
            result =  new SymbolicTensor("0");
        }
        return result;
    }

    /**
     * Adds the weak expression on a selection using the default weak variable info.
     *
     * @param var the weak expression
     * @param sel the selection
     * @param assignToInstance if true, the expression is first mapped to the current value space
     */
    public final void applySelection(SymbolicTensor var, Selection sel, boolean... assignToInstance) {
        VariableInfo vi = this.getDefaultVariableInfo();
        // With the flag set, the expression is first mapped into the current value space.
        SymbolicTensor modvar = (assignToInstance.length > 0 && assignToInstance[0]) ? this.toSpace(var, this.getCurrentValueSpec()) : var;
        this.applySelection(modvar, sel, vi);
    }

    /**
     * Adds the weak expression, mapped to the given space, on a selection restricted by that space.
     *
     * @param var the weak expression
     * @param sel the selection
     * @param dim the space
     */
    public final void applySelection(SymbolicTensor var, Selection sel, AbstractDim dim) {
        Selection modSel = sel;
        if (dim.hasSelection())
            modSel = modSel.intersection(dim.getSelection(SelectionUtils.selectionDim(sel)));
        VariableInfo vi = this.getVariableInfo(this.getIntegrationOrder(), dim.getFrameType());
        this.applySelection(this.toSpace(var, dim), modSel, vi);
    }

    /**
     * Adds the weak expression on a selection if the current entity is enabled in the study.
     *
     * @param var the weak expression
     * @param sel the selection
     * @param vi the variable info
     */
    public void applySelection(SymbolicTensor var, Selection sel, VariableInfo vi) {
        VariableInfo modvi = vi;
        if (this.isMultiphysicsSubApp(this.entity))
            modvi = vi.copy().subApp(this.subApp);
        if (this.isEnabled())
            this.varData.addWeakVariable(var, modvi, sel);
    }

    private boolean isMultiphysicsSubApp(ModelEntity entity) {
        if ((this.applMode != null) && this.applMode instanceof MultiphysicsMode && entity instanceof PhysicsFeature) {
            PhysicsFeature f = (PhysicsFeature)entity;
            MultiphysicsMode multi = (MultiphysicsMode)this.applMode;
            if ((multi.getSubAppByID(this.subApp) != null) && f.getApplfeature() instanceof CompositeApplFeature)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Returns false when the study step's operation marks the entity inactive. Otherwise the appl
     * mode's equation form operation decides if it has one, else the study operation. Without a
     * study the result is true unless the equation form rejects it.
     */
    public final boolean isEnabled() {
        AnalysisID[] validAnalyses = new AnalysisID[0];
        if (this.entity instanceof PhysicsFeature)
            validAnalyses = ((PhysicsFeature)this.entity).getApplfeature().getValidAnalysisTypes(this.applMode);
        else if (this.entity instanceof PhysicsProp)
            validAnalyses = ((PhysicsProp)this.entity).getProp().getValidAnalysisTypes(this.applMode);
        else
            validAnalyses = this.applMode.getValidAnalysisTypes();

        StudyFeature sf = this.getStudyFeature();
        IAnalysisOperation operation = null;
        if (sf != null)
            operation = (IAnalysisOperation)sf.getOperation();
        // The inactive check runs before the equation form check, so an inactive entity is never
        // enabled.
        if (operation != null && !operation.isActive(this.entity))
            return false;
        IAnalysisOperation eqForm = this.applMode.getEquationFormOperation();
        if (eqForm != null)
            return eqForm.isValidType(validAnalyses, this.entity);
        if ((operation != null) && !operation.isValid(validAnalyses, this.entity))
            return false;
        return true;
    }

    /**
     * Links the variable to its negated form on a selection; for shape based entities the
     * negated test function of the shape variable is used instead.
     *
     * @param var the variable
     * @param sel the selection
     * @param vi the variable info
     */
    public void addConstraint(SymbolicTensor var, Selection sel, VariableInfo vi) {
        SymbolicTensor src = var.negate();
        // Unidirectional constraints use the negated test function of vi's shape variable, if it
        // is found, instead of the negated variable.
        if (PhysicsUtil.isUnidirectionalConstraint(this.entity)) {
            ShapedVariable shape = this.varData.findShapedVariable(vi.shape(), vi.getProvider());
            if (shape != null)
                src = shape.negate().test();
        }
        this.linkVariables(var, src, sel, vi);
    }

    public void linkVariables(SymbolicTensor src, SymbolicTensor dst, Selection sel, VariableInfo v) {
        VariableInfo vi = v;
        // Weak constraints integrate at the shape order of vi's shape variable; other entities add
        // a pointwise constraint when enabled.
        if (PhysicsUtil.isWeakConstraint(this.entity)) {
            vi = vi.copy();
            vi.order(this.getIndex(vi.shape()));
            this.addWeakConstraint(src, dst, sel, vi);
        } else {
            VariableInfo modvi = vi;
            if (this.isMultiphysicsSubApp(this.entity))
                modvi = vi.copy().subApp(this.subApp);
            if (this.isEnabled())
                this.varData.addConstraintVariable(src, dst, modvi, sel);
        }
    }

    /**
     * Links src and dst on a selection by a Lagrange multiplier variable derived from the shape variable.
     */
    public void addWeakConstraint(SymbolicTensor src, SymbolicTensor dst, Selection sel, VariableInfo vi) {

        if (sel.isEmpty())
            return;

        // Lower-casing uses Locale.ENGLISH so the descriptions do not depend on the default
        // locale's case rules.
        String descrLower = FlLocale.getString(this.varData.getDescription(vi.shape())).toLowerCase(Locale.ENGLISH);
        VariableInfo modvi = VariableInfo.shape(vi.order(), vi.getProvider());
        this.applyRealValueType(vi.shape(), modvi);
        modvi.description(VariableDB.ApiRes.LagrangeMultiplier.descr() + "_field_x#" + descrLower);
        String[] descr = FlLocale.getString(this.varData.getVariable(vi.shape()).getDescriptions());
        for (int i = 0; i < descr.length; i++)
            descr[i] = VariableDB.ApiRes.LagrangeMultiplier.descr() + "_field_x#" + descr[i].toLowerCase(Locale.ENGLISH);
        modvi.descriptions(descr);
        if (vi.unit() != null)
            modvi.unit(vi.unit());
        if (modvi.subApp() == null)
            modvi.subApp(this.subApp);

        // The multiplier suffix encodes the selection dimension unless it is one below the
        // maximum. Example: in 3D, a boundary selection (dimension 2) of field "u" gives "u_lm",
        // while an edge selection (dimension 1) gives "u_lm1". Each selection dimension thus gets
        // its own multiplier field.
        int sdim = SelectionUtils.selectionDim(sel);
        String lmSuffix = VariableDB.ApiRes._lm.name();
        if (this.applMode != null && sdim != this.applMode.getSDimMax()-1)
            lmSuffix = VariableDB.ApiRes._lm.name() + sdim;
        String lmName = vi.shape() + lmSuffix;

        ShapedVariable lm = this.varData.findShapedVariable(lmName, vi.getProvider());
        // A new multiplier is first registered on a dimension-0 selection of the same geometry.
        // The edits below that depend on src are then made on a clone, not on the registered
        // object.
        if (lm == null) {
            // Create lagrange multiplier variable
            lm = (ShapedVariable)(this.varData.findShapedVariable(vi.shape(), vi.getProvider()).clone());
            for (Iterator<int[]> it = new IndexIterator(lm.getDims(), false).iterator(); it.hasNext();) {
                int[] index = it.next();
                // Zero components keep their zero text, so only nonzero components become named
                // multiplier components. The shape base name is cleared for every component.
                if (!lm.getComponent(index).isZero())
                    lm.getComponent(index).appendText(lmSuffix);
                lm.setShapeBaseName(null, index);
            }
            lm.setFieldName(lmName);
            lm.updateShapes(this, modvi);
            this.varData.addVariableForKey(lm.getFullName(), lm, lm, new SimpleSelection(this.model, sel.geom(), 0), modvi);
            lm = (ShapedVariable)lm.clone();
        } else
          lm = (ShapedVariable)lm.clone();

        ShapedVariable v = this.varData.findShapedVariable(vi.shape(), vi.getProvider());

        // Add weak and test data
        FrameSDim gf = new FrameSDim(this.model.frame(v.getFrameTag()));
        List<SymbolicTensor> isrc = new ArrayList<SymbolicTensor>();
        List<SymbolicTensor> idst = new ArrayList<SymbolicTensor>();
        List<SymbolicTensor> igeod = new ArrayList<SymbolicTensor>();
        List<String> ltest = new ArrayList<String>();

        Iterator<int[]> iter = new IndexIterator(v.getDims(), false).iterator();
        // When src and the shape have the same dims, both are walked in lockstep. Otherwise each
        // src component is paired with the next nonzero shape component, in iteration order.
        boolean match = Arrays.equals(src.getDims(), v.getDims());
        int[] fidx = null;

        for (Iterator<int[]> srcIt = new IndexIterator(src.getDims(), false).iterator(); srcIt.hasNext();) {
            int[] idx = srcIt.next();
            if (match) {
                fidx = iter.next();
                // In lockstep mode fidx is not reset before continue. The trailing loop then
                // zeroes this already-zero component again, which is harmless.
                if (v.getComponent(fidx).isZero()) {
                    lm.getComponent(fidx).clear().appendText("0");
                    continue;
                }
            } else {
                while (fidx == null && iter.hasNext()) {
                    fidx = iter.next();
                    if (v.getComponent(fidx).isZero())
                        fidx = null;
                }
                // Non-matching dims: src components left over once the nonzero shape components
                // run out are dropped.
                if (fidx == null)
                    break;
            }
            // A zero src component gets no weak term only in lockstep mode. In the non-matching
            // mode zero src components still consume a shape component.
            if (src.getComponent(idx).isZero() && match) {
                lm.getComponent(fidx).clear().appendText("0");
                fidx = null;
                continue;
            }

            // One test variable per active component, named after the multiplier component with
            // the "_weak" suffix. Example: "u_lm" becomes "u_lm_weak".
            ltest.add(lm.getComponent(fidx).assembleText() + VariableDB.ApiRes._weak.name());
            isrc.add(src.component(idx).applyBinary("*", lm.test().negate().component(fidx)));
            idst.add(dst.component(idx).applyBinary("*", lm.test().component(fidx)));
            // Extra term used only for pair features. It is built from the multiplier dotted with
            // its negation in the geometry frame, and is guarded by the test variable.
            igeod.add(VariableUtils.applyFunction("if", new SymbolicTensor(ltest.get(ltest.size() - 1)), new SymbolicTensor("0"),
                    this.toSpace(lm.component(fidx), gf).dot(this.toSpace(lm.component(fidx), gf).negate())));
            fidx = null;
        }

        // Zeroes every shape component not reached by the src loop, so the registered multiplier
        // has no unpaired components.
        for(; fidx != null || iter.hasNext(); fidx = null) {
            if (fidx == null) {
                fidx = iter.next();
            }
            lm.getComponent(fidx).clear().appendText("0");
        }

        this.varData.addVariableForKey(lm.getFullName(), lm, lm, sel, modvi);

        boolean geodeApplies = false;
        // The weak terms are integrated at twice the multiplier order. Example: shape order 2
        // gives 4.
        int order = 2*modvi.order();
        PrimitiveModelEntity f = vi.getProvider();

        // Walks up the container chain while the provider is a physics feature. The first pair
        // feature overrides the order: 30 below 3D and 10 in 3D. This applies only when the
        // physics and its geometry are known.
        while (!geodeApplies && (f instanceof PhysicsFeature)) {
            if (((PhysicsFeature)f).getApplfeature().isPairFeature()) {
                geodeApplies = true;
                if (this.physics != null && this.physics.getGeom() != null) {
                    if (this.physics.getGeom().getSdim() < 3)
                        order = 30;
                    else
                        order = 10;
                }
            } else
              f = f.getContainer().getContainer();
        }

        VariableInfo weakvi =  VariableInfo.weak(order, v.getFrameTag(), vi.getProvider());
        weakvi.src2dst(vi.src2dst());
        VariableInfo testvi = this.getVariableInfo().src2dst(vi.src2dst()).useWeak(true);

        testvi.description(VariableDB.ApiRes.LagrangeMultiplier.descr() + "_logical#" + descrLower);
        testvi.doPlot(false).setHide(true).add(true);

        // Per component, the test variable gets "0" without conditions and "1" under vi's
        // conditional flag. The two weak terms are added between these definitions.
        for(int i = 0; i < isrc.size(); i++) {
            testvi.useConditional(false);
            this.varData.addScalarVariable(ltest.get(i), "0", sel, testvi);
            // Must run on every iteration. The pair-feature call below sets useConditional(false)
            // on the same weakvi object.
            weakvi.useConditional(vi.useConditional());
            this.applySelection(isrc.get(i), sel, weakvi);
            this.applySelection(idst.get(i), sel, weakvi);

            testvi.useConditional(vi.useConditional());
            this.varData.addScalarVariable(ltest.get(i), "1", sel, testvi);

            if (geodeApplies) {
                this.applySelection(igeod.get(i), sel, weakvi.useConditional(false));
            }
        }
    }

    /*
     * Creates a separate weak feature for the expression on the interior mesh of the selection
     */
     public void addMeshInteriorWeak(SymbolicTensor var, Selection sel, VariableInfo vi) {
        GenericModelEntityList weaks = this.model.weak();
        String uid = weaks.uniquetag("weak");
        Weak w = (Weak)weaks.create(uid);
        w.setDerivedFrom(this.entity);
        w.weak(var.toString());
        String intRule = this.getIntRule(vi.order(), vi.frameTag(), vi.constantDVol());
        w.intRule(intRule);
        // Only the first dimension of sel is used for the interior selection.
        int dim = sel.dimension()[0];
        String[] args = {"meshinterior"};
        Selection selection = w.selection();
        selection.geom(sel.geom(), dim, dim-1, args).set(sel.entities(dim));
    }

    /**
     * Creates an integration variable over the selection with the default integration order.
     *
     * @param inSID VariableData specifying the name and size of the variable
     * @param prefix prefix of the variable name
     * @param var SymbolicTensor to integrate
     * @param sel selection to integrate over
     * @param frame the frame to use for the integration
     * @param vars additional properties
     * @return the variable that is added to the model
     */
    public final SymbolicTensor createIntegrationVariable(VariableDataBase inSID, String prefix, SymbolicTensor var, Selection sel, Frame frame, VarAssign... vars) {
        // Holds the integration order, not a dimension.
        int dim = this.getIntegrationOrder();
        int sdim = SelectionUtils.selectionDim(sel);
        // Scalars are mapped into the current value space, vectors into their first frame.
        return this.createIntegrationVariable(inSID, prefix, this.toSpace(var, var.isScalar() ? this.getCurrentValueSpec() : var.getFrame(0)), sel, dim, frame, vars);
    }

    public SymbolicTensor createIntegrationVariable(VariableDataBase inSID, String prefix, SymbolicTensor expr, Selection sel, int rule, Frame frame, VarAssign... vars) {
        if (!(expr.isScalar() || expr.isVector())) {
            throw new RuntimeException("Can only integrate scalars or vectors.");
        }
            VariableInfo vi = VariableInfo.integration(rule, frame, this.entity).description(inSID.descr());
        VariableInfo modvi = getParamVariableInfo(inSID.spec(), vi);

        SymbolicTensor var = expr.copyWith(expr.getFrames(), expr.getDims());
        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(this.getScope(), prefix + this.getVariableName(inSID));
        var.appendToAll(inSID.name(), nameBuilder);
        this.varData.addVariableForKey(nameBuilder.resolve(inSID.name()), var, expr, sel, PhysicsApiUtil.applyAssignments(modvi, vars));

        return var;
    }

    /**
     * Adds a parameter variable of a feature on the selection of the feature.
     */
    public final SymbolicTensor createFeatureParamVariable(String param, PhysicsFeature feature, VariableInfo vi) {
        SymbolicTensor dPre = this.createParamVariable(param, feature);
        ParamSpec spec = feature.getApplfeature().getSpec(param);
        return this.createSelectedVariable(new ParamVariableData(param, spec), dPre, feature.selection(), vi);
    }

    /**
     * Adds a parameter variable of a feature in the given space on the selection of the feature
     * restricted by that space.
     */
    public final SymbolicTensor createFeatureParamVariable(String param, PhysicsFeature feature, AbstractDim dim, VariableInfo vi) {
        SymbolicTensor dPre = this.createParamVariable(param, feature, this.applyValueSpec(dim), dim);
        ParamSpec spec = feature.getApplfeature().getSpec(param);
        Selection sel = feature.selection();
        if (dim.hasSelection())
            sel = sel.intersection(dim.getSelection(feature.getEdim()));
        return this.createSelectedVariable(new ParamVariableData(param, spec), dPre, sel, vi);
    }

    /**
     * Adds an indexed parameter variable of a feature on the selection of the feature.
     *
     * @param param the parameter name.
     * @param index index of the parameter matrix, -1 for the full matrix.
     * @param prefix prefix for the variable name.
     * @param externals the feature from which parameter value and spec are taken.
     * @param vi optional variable info.
     * @return the symbolic representation of the created variable.
     */
    public final SymbolicTensor createIndexedVariable(String param, int index, String prefix, PhysicsFeature externals, VariableInfo... vi) {
            SymbolicTensor dPre = this.createParamVariableDims(param, externals, this.getCurrentValueSpec(), index);
        ParamSpec spec = externals.getApplfeature().getSpec(param);
        return this.createNamedSelectedVariable(new ParamVariableData(param, spec), prefix, dPre, externals.selection(), vi);
    }

    /**
     * Adds an indexed parameter variable of a feature in the given space on the selection of the
     * feature restricted by that space.
     *
     * @param param the parameter name.
     * @param index index of the parameter matrix, -1 for the full matrix.
     * @param prefix prefix for the variable name.
     * @param externals the feature from which parameter value and spec are taken.
     * @param dim the space of the variable.
     * @param vi optional variable info.
     * @return the symbolic representation of the created variable.
     */
        public final SymbolicTensor createIndexedVariable(String param, int index, String prefix, PhysicsFeature externals, AbstractDim dim, VariableInfo... vi) {
        SymbolicTensor dPre = this.createParamVariableDims(param, externals, dim, index);
        ParamSpec spec = externals.getApplfeature().getSpec(param);
               Selection sel = externals.selection();
           if (dim.hasSelection())
               sel = sel.intersection(dim.getSelection(ArrayUtils.max(sel.dimension())));
        return this.createNamedSelectedVariable(new ParamVariableData(param, spec), prefix, dPre, sel, vi);
    }

    /**
     * Adds a parameter variable of a feature using the full parameter matrix.
     */
    public final SymbolicTensor createNamedPhysicsVariable(String param, String prefix, PhysicsFeature externals, VariableInfo... vi) {
        return this.createIndexedVariable(param, -1, prefix, externals, vi);
    }

    public String getScope() {
        if (this.physics != null)
            return this.physics.scopeDot();
        return this.entity.scopeDot();
    }

    public String getComponentScope() {
        // Keeps only the first two scope segments. Example: "root.comp1.ht." gives "root.comp1.".
        String scope = getScope();
        String[] names = scope.split("\\.");
        if (names.length > 2)
            scope = names[0] + "." + names[1] + ".";
        return scope;
    }

    public final String getVariableName(VariableDataBase inSID) {
        String featureId = null;
        if (this.entity instanceof PhysicsFeature)
            featureId = ((PhysicsFeature)this.entity).getApplfeatureID();
        // Only multiphysics modes give a display name; otherwise the name suffix is empty.
        if (this.applMode instanceof MultiphysicsMode)
            return ((MultiphysicsMode)this.applMode).getVariableDisplayName(inSID, featureId, this.subApp);
        return "";
    }

    /**
     * Creates a material variable in the current value space.
     */
    public final SymbolicTensor createMaterialVariable(MaterialResourceVariable vData, PhysicsFeature p, VariableInfo vi) {
        return this.createMaterialVariable(vData, p, this.getCurrentValueSpec(), vi);
    }


    public SymbolicTensor createMaterialVariable(MaterialResourceVariable vData, PhysicsFeature p, AbstractDim dim, VariableInfo vi) {
        String name = this.getVariableName(vData.getDatabase());
        return this.createMaterialParamVariable(vData.varName(), name, vData, p, dim, vi);
    }

    /**
     * Adds a material parameter variable on the selection of the feature.
     *
     * @param providedVariable name of the variable.
     * @param varName name suffix used by the name builder.
     * @param vData the material variable.
     * @param p the feature.
     * @param dim the space of the variable.
     * @param vi the variable info, must not be additive.
     */
    public SymbolicTensor createMaterialParamVariable(String providedVariable, String varName, MaterialResourceVariable vData, PhysicsFeature p, AbstractDim dim, VariableInfo vi) {
        VariableInfo modvi = vi;
        if (modvi.add()) {
            throw new RuntimeException("Material parameters must be exclusive.");
        }

        SymbolicTensor dPre = this.createMaterialVariableForDims(vData, p, dim);

        // parameters with more than three components get their own space
        AbstractDim edim = dim;
        int[] dims = vData.getSpec().getDims(1);
        for (int dt: dims) {
            if (dt > 3) {
                edim = new NDimCoordsys(dt);
            }
        }

        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(this.getScope(), varName);

        SymbolicTensor dSave = new SymbolicTensor(edim, nameBuilder, providedVariable, dPre.getDims());

        modvi = getParamVariableInfo(vData.getSpec(), modvi);

        StringBuilder rnameval = new StringBuilder();
        // The material reference starts from the feature's material list, or from "dommat" when no
        // list is active.
        rnameval.append(p.isActive(vData.getMaterialListName()) ? p.getString(vData.getMaterialListName()) : VariableDB.ApiRes.dommat.name()).append('.');

        // The material parameter is recorded only when the source is active, the value itself is
        // inactive, and the source is "from_mat".
        if (p.isActive(vData.sourceVarName()) && !p.isActive(vData.varName())) {
            if (vData instanceof MaterialSelectionVar) {
                rnameval.append(((MaterialSelectionVar)vData).resolveMaterial(p)).append('.');
            }
            if (p.getString(vData.sourceVarName()).equals(VariableDB.ApiRes.from_mat.name())) {
                modvi.materialParam(rnameval.append(vData.getFieldName()).toString());
            }
        }
         // Runs after getParamVariableInfo, so an id taken from the spec is checked as well.
         if (vData.getQuantity() != null && !vData.getQuantity().hasSameID(modvi.id()))
            throw new RuntimeException("Specified quantity does not match the quantity of the material parameter");

        Selection sel = p.selection();
        // The selection is restricted by edim, which may be the n-dimensional space above rather
        // than dim.
        if (edim.hasSelection())
            sel = sel.intersection(edim.getSelection(p.getEdim()));

        this.varData.addVariableForKey(nameBuilder.resolve(providedVariable), dSave, dPre, sel, modvi);

        return dSave;
    }

    /**
     * Creates the value of a material variable: from the input of the feature, from the material
     * parameters, or from the user defined parameter.
     */
    public SymbolicTensor createMaterialVariableForDims(MaterialResourceVariable vData,
            PhysicsFeature p, AbstractDim dim) {
        AbstractDim edim = dim;
        int[] dims = vData.getSpec().getDims(1);
        for (int dt: dims) {
            if (dt > 3) {
                edim = new NDimCoordsys(dt);
            }
        }

        SymbolicTensor dPre;
        // The value comes from three sources: custom source values give an input variable,
        // "userdef" gives the parameter value, and anything else gives material parameters.
        if (vData.isCustomValue(p.getString(vData.sourceVarName())))
            dPre = this.createInputVariable(vData, p, this.applyValueSpec(dim), dim, false);
        else if (!p.getString(vData.sourceVarName()).equals(VariableDB.ApiRes.userdef.name())) {
            MaterialParameterVariables parVars = new MaterialParameterVariables(this.getVariableRegistry(), p, vData);
            dPre = new SymbolicTensor(new NDimCoordsys(3), parVars, vData.varName(), vData.getSpec().getDims(1));
            int[] selDim = vData.getQuantity() == null ? null : vData.getQuantity().dimension();
            // Each component is registered with the unit converter, using the quantity's dimension
            // when there is a quantity.
            for (Iterator<int[]> iter = new IndexIterator(dPre.getDims(), false).iterator(); iter.hasNext();) {
                int[] idx = iter.next();
                getUnitConverter().hashVariable(null, dPre.getComponent(idx).assembleText(), selDim);
            }

            // All indices are first set to the feature's value space of edim and then converted
            // into edim.
            AbstractDim[] sdimArgs = new AbstractDim[dPre.rank()];
                Arrays.fill(sdimArgs, this.applyValueSpec(edim));
            dPre.setFrames(sdimArgs);
            SymbolicTensor v = new SymbolicTensor(edim, null, "tmp", dPre.getDims());
            int order = v.getFrames().length;
            for (int i = 0; i < order; i++) {
                dPre = v.convertFrame(dPre, i, i);
            }
            return dPre;
        } else {
            dPre = this.createParamVariable(vData.varName(), p, this.applyValueSpec(dim), dim);
        }
        return dPre;
    }

    /**
     * Creates a material variable of a feature from a variable data base.
     *
     * @param vData definition of the variable.
     * @param p the feature.
     * @param vars additional properties applied to the default variable info.
     * @return The symbolic representation of the created variable.
     */
    public final SymbolicTensor createPhysicsVariable(VariableDataBase vData, PhysicsFeature p, Appl2Model.VarAssign... vars) {
        MaterialResourceVariable mvData = PhysicsUtil.getMaterialVariable(p, vData);

        // The database is attached only for this call. It is removed again even on failure, so the
        // material variable is left without it afterwards.
        if (mvData.getDatabase() == null) {
            try {
                mvData.withDatabase(vData);
                return this.createMaterialVariable(mvData, p, PhysicsApiUtil.applyAssignments(this.getVariableInfo(), vars));
            } finally {
                mvData.withDatabase((VariableDataBase)null);
            }
        }
        return this.createMaterialVariable(mvData, p, PhysicsApiUtil.applyAssignments(this.getVariableInfo(), vars));
    }

    public final SymbolicTensor createPhysicsVariableAlt(VariableDataBase vData, PhysicsFeature p, Appl2Model.VarAssign... vars) {
        return this.createPhysicsVariable(vData, p, vars);
    }

    /**
     * Creates the variable of an input of a parameter container in the current value space.
     */
    public final SymbolicTensor createTensorVariable(PhysicalQuantityInput inputVar, ParameterContainer ext) {
        AbstractDim sdim = this.getCurrentValueSpec();
        return this.createInputVariable(inputVar, ext, this.applyValueSpec(sdim), sdim, false);
    }

    /**
     * Creates the variable of an input of a parameter container in the current value space and adds it
     * as an input variable of the entity.
     */
    public SymbolicTensor createTensorVariableAlt(PhysicalQuantityInput inputVar, ParameterContainer ext) {
        AbstractDim sdim = this.getCurrentValueSpec();
        return this.createInputVariable(inputVar, ext, this.applyValueSpec(sdim), sdim, true);
    }

    /**
     * Creates the variable of an input of a parameter container in the given space.
     */
    public final SymbolicTensor createTensorVariable(PhysicalQuantityInput t, ParameterContainer ext, AbstractDim mdim, boolean alt) {
        return this.createInputVariable(t, ext, this.applyValueSpec(mdim), mdim, alt);
    }

    private SymbolicTensor createInputVariable(PhysicalQuantityInput t, ParameterContainer externals, AbstractDim edim, AbstractDim sdim, boolean alt) {
        SymbolicTensor dPre;
        // A disabled input with a "userdef" source takes the parameter value directly; every other
        // case builds it from the input.
        if (FeatureInputEvent.Match.Disable.equals(t.getMatchMode()) && externals.getParamValue(t.sourceVarName()).get().equals(VariableDB.ApiRes.userdef.name())) {
            dPre = this.createParamVariable(t.varName(), externals, this.applyValueSpec(sdim), sdim);
        } else {

            InputVariables parVars = new InputVariables(this.getVariableRegistry(), externals, t, edim, sdim);
            dPre = new SymbolicTensor(new NDimCoordsys(3), parVars, t.varName(), t.getSpec().getDims(1));
            int[] selDim = t.getQuantity() == null ? null : t.getQuantity().dimension();
            for (Iterator<int[]> iter = new IndexIterator(dPre.getDims(), false).iterator(); iter.hasNext();) {
                int[] idx = iter.next();
                getUnitConverter().hashVariable(null, dPre.getComponent(idx).assembleText(), selDim);
            }

            // The input value is placed in sdim on every index.
            for (int i = 0; i < dPre.getFrames().length; i++)
                dPre.getFrames()[i] = sdim;
        }

        // With alt, the value is stored as an "input." variable under the entity's scope on a
        // global selection and is not plotted.
        if (alt) {
            SimpleSelection sel = new SimpleSelection(this.model);

            String name = PhysicsUtil.scopeName(this.entity);
            NamedFieldBuilder nameBuilder = new ScopedNameBuilder(name + "input.");
            SymbolicTensor dSave = new SymbolicTensor(sdim, nameBuilder, t.varName(), dPre.getDims());
            VariableInfo vi = getParamVariableInfo(t.getSpec(), this.getVariableInfo().doPlot(false));
            this.varData.addVariableForKey(nameBuilder.resolve(t.varName()), dSave, dPre, sel, vi);
            return dSave;
        }

        return dPre;
    }

    /**
     * Returns the expression feature of the provider and selection, creating it if needed.
     */
    public final Expr getExpression(Selection selection, VariableInfo vi) {
        if (vi.getProvider() == null)
            throw new RuntimeException("No provider found");

        final String providerID = vi.getProvider().scopeDot();
        HashMap<Selection, Expr> selMap = this.exprCache.get(providerID);
        if (selMap == null) {
            selMap = new HashMap<Selection, Expr>();
            this.exprCache.put(providerID, selMap);
        }

        // Cached per provider scope and selection, like the weak features; a null selection is
        // stored under allSelection.
        Expr e = selMap.get(selection != null ? selection : this.allSelection);
        if (e == null) {
            ExprList expressions = this.model.variable();
            String uid = expressions.uniquetag("iexpr");
            // A null or global selection gives a global expression feature. A geometry-level
            // selection gives an expression on that geometry with a global selection inside it.
            boolean global = selection == null || selection.isGlobal();
            e = global
                ? (Expr)expressions.create(uid)
                : expressions.create(uid, selection.geom());

            String[] ids = vi.getProvider().getmatchtag(ModelTags.Analysis.name());
            if (ids != null && ids.length > 0) {
                throw new RuntimeException("Setting analysis on features not implemented yet");
            }
            if (this.getStudyFeature() != null) {
                e.setmatchtag(ModelTags.Analysis.name(), this.getStudyFeature().getmatchtag(ModelTags.Analysis.name()));
            }

            if (!global) {
                Selection seleq = e.selection();
                if (selection.isGeom()) {
                    seleq.global();
                } else {
                    SelectionUtils.copySelection(selection, seleq);
                }
            }

            e.setDerivedFrom(vi.getProvider());
            selMap.put(selection != null ? selection : this.allSelection,  e);
        }
        return e;
    }

    @Override
    public FrameType getFrameType() {
        // Physics features take the frame type from their current value space.
        if (this.entity instanceof PhysicsFeature) {
            return this.getCurrentValueSpec().getFrameType();
        }
        // With a sub application the frame type comes from that sub mode. An unknown id falls back
        // to the multiphysics mode; a non-multiphysics mode throws.
        BaseApplMode mode = this.applMode;
        if (this.subApp != null) {
            if (!(this.applMode instanceof MultiphysicsMode)) {
                throw new RuntimeException("Internal_error_multiphysics_mode_expected");
            }
            BaseApplMode appl = ((MultiphysicsMode)this.applMode).getSubAppByID(this.subApp);
            if (appl != null)
                mode = appl;
        }
        if (mode.allowChangingFrameType())
            return mode.getSelectedFrameType();
        return mode.getDefaultFrameType();
    }

    @Override
    public AbstractDim getCurrentValueSpec() {
        // An override set by setValueSpec takes precedence over everything else until it is
        // replaced.
        if (this.sdimOverride != null)
            return this.sdimOverride;
        if (this.entity instanceof PhysicsFeature) {
            PhysicsFeature feature = (PhysicsFeature)this.entity;
            ApplFeatureBase base = (ApplFeatureBase) feature.getApplfeature();
            // Physics features use the first of their value spaces.
            return base.getValueSpecs(feature)[0];
        }
        return this.applMode.getSDim(this.getFrameType());
    }

    public AbstractDim[] getValueSpecs() {
        if (this.entity instanceof PhysicsFeature) {
            PhysicsFeature feature = (PhysicsFeature)this.entity;
            ApplFeatureBase base = (ApplFeatureBase) feature.getApplfeature();
            return base.getValueSpecs(feature, this.study);
        }
        AbstractDim[] result = new AbstractDim[1];
        result[0] = this.getCurrentValueSpec();
        return result;
    }

    public void setValueSpec(AbstractDim sdim) {
        this.sdimOverride = sdim;
    }

    private AbstractDim applyValueSpec(AbstractDim sdim) {
        if (this.entity instanceof PhysicsFeature) {
            PhysicsFeature feature = (PhysicsFeature)this.entity;
            ApplFeatureBase base = (ApplFeatureBase) feature.getApplfeature();
            return base.applyValueSpec(feature, sdim);
        }
        return sdim;
    }

    /**
     * Returns the space of the frame in the coordinate system of the feature.
     */
    @Override
    public AbstractDim getValueSpec(FrameType frame) {
        if(this.entity instanceof PhysicsFeature) {
            // With the global system the plain frame space is used; otherwise the frame is
            // expressed in the feature's named coordinate system.
            final String system = PhysicsApiUtil.getCoordSystemName(this.entity, true);
            if (system.equals(VariableDB.ApiRes.GlobalSystem.name()))
                return this.applMode.getSDim(frame);
            Coordsys coord = this.model.coordSystem(system);
            return new CoordSysDimension(coord, frame);
        }
        return this.applMode.getSDim(frame);
    }

    /**
     * Returns the space of the frame in the coordinate system of the feature as resolved by the application mode.
     */
    @Override
    public AbstractDim getValueSpecAlt(FrameType frame) {
        if (this.entity instanceof PhysicsFeature) {
            final String system = PhysicsApiUtil.getScalingCoordSystemName(this.applMode, this.entity, true);
            if (system.equals(VariableDB.ApiRes.GlobalSystem.name()))
                return this.applMode.getSDim(frame);
            Coordsys coord = this.model.coordSystem(system);
            return new GlobalCoordsys(coord, frame);
        }
        return this.applMode.getSDim(frame);
    }

    public Model getModel() {
        return this.model;
    }

    public VariableManager getVariableRegistry() {
        return this.varData;
    }

    public final Selection getSelection() {
        return this.allSelection;
    }

    public StudyFeature getStudyFeature() {
        return this.study;
    }

    public UnitConverter getUnitConverter() {
        return this.physics != null ? (UnitConverter)this.physics.getConverter() : (UnitConverter)this.model.getConverter();
    }

    public boolean isAnalysisSupported(AnalysisID... id) {
        return PhysicsApiUtil.isValidForStudy(this.applMode, this.getStudyFeature(), this.entity, id);
    }

    /**
     * Checks the current study feature for geometric nonlinearity.
     */
    public boolean hasGeometricNonlinearity() {
            return PhysicsApiUtil.hasGeometricNonlinearity(this.getStudyFeature());
    }

    /**
     * Sets the shape order and integration order of the discretization used by the study step
     * and its multigrid levels.
     */
    public void applyDiscretization(String dependentQuantity, Shape shape, ShapeFeature sf) {
        // Sets shape and integration orders for the study step and each of its multigrid levels.
        // Nothing is done without a study step or shape property.
        StudyFeature sfRoot = this.getStudyFeature();

        if (sfRoot == null || this.applMode.getProp(VariableDB.ApiRes.ShapeProperty.name()) == null)
            return;

        String dim = this.physics.shortScopeDot();
        if (dependentQuantity.startsWith(dim))
            dependentQuantity = dependentQuantity.substring(dim.length());
        PhysicsField field = PhysicsApiUtil.findField(this.physics, dependentQuantity);
        IDiscretizationInfo dInfo = this.applMode.getDiscretizationInfo(null);
        if (field != null) {
            dInfo = this.applMode.getDiscretizationInfo(field.getField());
        }

        String discLevel = dInfo.getLevel(this.physics.prop(VariableDB.ApiRes.ShapeProperty.name()));
        int sorder = dInfo.getShapeOrder(discLevel);
        int iorder = dInfo.getIntegrationOrder(discLevel);
        IntRule rule = this.model.intRule(this.getIntRule(iorder, shape.frame(), false));

        ShapeFeature shapeFunction = sf;
        String disc = sfRoot.discretization(this.physics.tag());
        // Runs once for the study step (loopCount 0), then once per multigrid level. Example: 2
        // levels give 3 iterations.
        int loopCount = -1;
        Object parent = sfRoot;
        do {
            loopCount += 1;

            // A level whose discretization is "physics" leaves the shape function and rules
            // untouched.
            if (!disc.equals("physics")) {
                discLevel = dInfo.getLevel(this.physics.feature(disc));
                sorder = dInfo.getShapeOrder(discLevel);

                // From the first multigrid level on, each level gets its own copy of the shape
                // function, bound to that level's study setting.
                if (loopCount > 0) {
                    // each multigrid level gets its own shape function
                    ShapeFeature groupFunction = this.createShapeFeature(shape, sf.eClass().getName());

                    // copy over the properties from the original shape function to the one for the multigrid level
                    String[] props = sf.properties();
                    for (String prop : props) {
                        Object propValue1 = groupFunction.get(prop);
                        Object propValue2 = sf.get(prop);
                        // Copies only properties whose values differ, never "tag", so the new
                        // feature keeps its own generated tag.
                        if (!prop.equals("tag") && ((propValue1 == null) ? propValue2 != null : !propValue1.equals(propValue2)))
                            groupFunction.set(prop, sf.get(prop));
                    }
                    groupFunction.setDerivedFrom(sf.getDerivedFrom());
                    groupFunction.getStudy().set(((StudyContainer)parent).getStudy().get());
                    shapeFunction = groupFunction;
                }

                if (ArrayUtils.contains(shapeFunction.properties(), "order"))
                    shapeFunction.set("order", sorder);

                // check if this integration order already exists
                boolean exists = false;
                for (Iterator<IntRuleFeature> it = rule.feature().iterator(); it.hasNext();) {
                    IntRuleFeature feature = it.next();
                    exists |= (feature.order() == dInfo.getIntegrationOrder(discLevel));
                }
                // An integration order is added to the shared rule only for multigrid levels, and
                // only if the rule has no feature with that order yet.
                if (!exists && loopCount > 0) {
                    iorder = dInfo.getIntegrationOrder(discLevel);
                    String orderTag = rule.feature().uniquetag("order");
                    IntRuleFeature orderFeature = (IntRuleFeature)rule.feature().create(orderTag);
                    orderFeature.order(iorder);
                    orderFeature.getStudy().set(((StudyContainer)parent).getStudy().get());
                }
            }

            // The discretization for the next iteration is read here, at index loopCount of the
            // level list. The loop ends once every level has been handled.
            if (loopCount < sfRoot.getMglevel().getFeatures().size()) {
                // if next multigrid level exists then fetch it
                MultigridLevel nextLevel = (MultigridLevel)((Map.Entry)sfRoot.getMglevel().getFeatures().get(loopCount)).getValue();
                disc = nextLevel.discretization(this.physics.tag());
                parent = nextLevel;
            }
        }
        while (loopCount < sfRoot.getMglevel().getFeatures().size());
    }

    /**
     * Sets the sub application from the feature or, without a feature, from the multiphysics mode
     */
    public void updateSubApp(ModelEntity2 entity, BaseApplMode appl, PhysicsFeature p) {
        this.subApp = null;
        if (appl instanceof MultiphysicsMode) {
            MultiphysicsMode multiphysics = (MultiphysicsMode)appl;
            Object origin = null;
            if (p != null) {
                String physicsId = p.getApplfeature().getApplModeID().getID();
                // A feature from another appl mode uses that mode's id. Otherwise a composite
                // feature decides, and without a feature the multiphysics mode chooses.
                if (physicsId != null && !physicsId.equals(multiphysics.getApplModeID().getID())) {
                    this.subApp = physicsId;
                } else {
                    CompositeApplFeature comFeature = null;
                    if (p.getApplfeature() instanceof CompositeApplFeature)
                        comFeature = (CompositeApplFeature)p.getApplfeature();
                    else
                        comFeature = null;
                    if (comFeature != null)
                        this.subApp = comFeature.getApplModeId(entity);
                }
            }  else
                this.subApp = multiphysics.getApplModeIDFor(entity);
        }
    }

    /**
     * Sets the sub application from the application mode of a prop node
     */
    public void updateSubAppFromProp(BaseApplMode appl, PhysicsProp prop) {
        this.subApp = null;
        if (appl instanceof MultiphysicsMode && prop != null) {
            MultiphysicsMode multiphysics = (MultiphysicsMode)appl;
            String physicsId = prop.getProp().getApplModeID().getID();
            // Only a prop from a different appl mode sets a sub application.
            if (physicsId != null && !physicsId.equals(multiphysics.getApplModeID().getID() ) )
                this.subApp = prop.getProp().getApplModeID().getID();
        }
    }

    public void clearSubApp() {
        this.subApp = null;
    }

    public Physics getPhysics() {
        if (this.physics != null)
            return this.physics;
        else if (this.applMode != null && this.applMode.getModelApplMode() != null)
            return this.applMode.getModelApplMode();
        else
            return MultiphysicsUtil.getContainingPhysics(this.entity);
    }

    /*
     * Returns the field id associated with the given name
     */
    public String getFieldId(String fieldName) {
        return this.fieldIds.get(fieldName);
    }
}
