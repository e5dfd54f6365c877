/*
 * A boundary condition that ties a field on a destination boundary set to the same field on a
 * source boundary set. Destination selections come from sub-features or from a generated, locked
 * named selection, and the source is the rest of the feature selection. applyConstraint builds
 * average operators and coordinate-mapping extrusions linked to both sides. updateModel then adds
 * one constraint per field, either continuity or anti-periodicity. The applying flag and the field
 * index are shared state: they are set during updateModel and reset in its finally block. Event
 * handlers keep the named selection in step with selection changes and delete it when the feature
 * is removed.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.AbstractFieldApplMode;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.FeatureItem;
import com.zentaria.applapi.FeatureList;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.stdfeatures.ConstraintSettings;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionFeature;
import com.zentaria.model.internal.SelectionList;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ENTITY_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.util.MultiphysicsException;
import com.zentaria.util.classes.ExprTerms;
import com.zentaria.util.exceptions.FlException;

import java.util.Iterator;

/**
 * Acts as its own model contributor, pair constraint and listener, which is why
 * getShapeContributions, getVariableContributions and createDefaultFeatures return this.
 */
public class PeriodicCondition
extends AbstractFieldApplMode
implements ModelContributor,
ApplModeListener,
PairConstraint {
    /**
     * When null, getValueSpecs defers to the base class; otherwise the spatial dimension of this
     * frame is used.
     */
    private FrameType frameType;
    /**
     * True only while addPairConstraints runs inside updateModel; isApplying reports it.
     */
    private boolean applying;
    /**
     * Extra variable names that are shown in the study summary only; they add no constraints.
     */
    private String[] variableNames;

    public PeriodicCondition(BaseApplMode cp) {
        this(cp, VariableDB.ApiRes.PeriodicCondition, null);
    }

    public PeriodicCondition(BaseApplMode cp, ResourceDataBase resource) {
        this(cp, resource, null);
    }

    public PeriodicCondition(BaseApplMode cp, ResourceDataBase resource, FrameType fMap) {
        this(cp, resource, fMap, null);
    }

    /**
     * The shorter constructors pass null for the frame type and variable names, and the
     * one-argument form uses the PeriodicCondition resource.
     */
    public PeriodicCondition(BaseApplMode cp, ResourceDataBase resource, FrameType fMap, String[] variableNames) {
        super(resource, cp);
        this.frameType = fMap;
        this.variableNames = variableNames;
    }

    public void applyModel(Appl2Model model, BaseApplMode cp, PhysicsFeature feature) {
    }

    public final void updateModel(Appl2Model model, BaseApplMode cp, PhysicsFeature feature) {
        FlException error;
        // Fails early with the feature name and tag if either side is empty, because the
        // constraints need both selections.
        if (this.getDestinationSelection(feature).isEmpty()) {
            error = new MultiphysicsException("Failed_to_find_destination_boundaries_or_destination_selection_empty");
            error.addParameterPair("Feature", String.valueOf(feature.name()) + " (" + feature.tag() + ")");
            throw error;
        }
        if (this.getSourceSelection(feature).isEmpty()) {
            error = new MultiphysicsException("Failed_to_find_source_boundaries_or_source_selection_empty");
            error.addParameterPair("Feature", String.valueOf(feature.name()) + " (" + feature.tag() + ")");
            throw error;
        }
        // The flag is set just around constraint building, and the finally block clears it and
        // resets the field index to -1 even when an exception escapes.
        try {
            this.applying = true;
            this.addPairConstraints(model, cp, feature);
        }
        finally {
            this.applying = false;
            this.setFieldIndex(-1);
        }
    }

    protected void addPairConstraints(Appl2Model model, BaseApplMode bm, PhysicsFeature feature) {
        String[] fieldIDs = this.getFieldNames(bm.getModelApplMode());
        for (int i = 0; i < fieldIDs.length; ++i) {
            // The field index is set before getFieldVariable, which takes only the feature, so
            // each loop pass reads the variable for field i.
            this.setFieldIndex(i);
            ShapedVariable fieldVar = this.getFieldVariable(feature);
            // Skips a field that has no variable or whose single scalar component is identically
            // zero, since it has nothing to constrain.
            if (fieldVar == null || fieldVar.isScalar() && fieldVar.getComponent(new int[]{0}).isZero()) continue;
            Selection dstSelection = this.getDestinationSelection(feature);
            VariableInfo varInfo = VariableInfo.constraint(fieldVar.getName(), feature).src2dst(true);
            // The source value is the field passed through the src2dst extrusion that
            // applyConstraint names with getBaseExpression(feature, true).
            SymbolicTensor fieldSrc = fieldVar.applyFunction(this.getBaseExpression(feature, true));
            // Vector fields are also rotated into the destination orientation; scalars are used as
            // they are.
            if (fieldVar.isVector()) {
                fieldSrc = this.mapSourceToDestination(bm, feature, fieldSrc);
            }
            // Continuity gives the constraint u_dst - u_src = 0 on the destination selection.
            if (feature.getString(VariableDB.ApiRes.PeriodicType.name()).equals(VariableDB.ApiRes.Continuity.name())) {
                model.addConstraint(fieldVar.subtract(fieldSrc), dstSelection, varInfo);
                continue;
            }
            // Anti-periodicity gives u_dst + u_src = 0; any other PeriodicType value adds no
            // constraint for this field.
            if (!feature.getString(VariableDB.ApiRes.PeriodicType.name()).equals(VariableDB.ApiRes.AntiPeriodicity.name())) continue;
            model.addConstraint(fieldVar.add(fieldSrc), dstSelection, varInfo);
        }
    }

    /**
     * Builds the operators that addPairConstraints relies on: average operators and two general
     * extrusions named by getBaseExpression.
     */
    public void applyConstraint(Appl2Model model, BaseApplMode cp, PhysicsFeature feature) {
        Selection destinationSelection = this.getDestinationSelection(feature);
        Selection sourceSelection = this.getSourceSelection(feature);
        // With no destination boundaries nothing is created; updateModel reports that case as an
        // error later.
        if (destinationSelection.isEmpty()) {
            return;
        }
        SymbolicTensor coordVar = VariableUtils.newCoordVariable(cp.getSDim(model.getFrameType()), false);
        String variableScope = "_" + feature.tag();
        String stateScope = feature.scopeDot();
        // Operator names carry the feature tag, so several periodic conditions in one model get
        // distinct operators.
        String src_avgName = "src_avg_" + feature.tag();
        // Average operators on both sides plus the source/destination mapping operators
        if (model.getVariableRegistry().getScalarVariable(String.valueOf(stateScope) + src_avgName) == null) {
            // The source average operator is linked to the source selection; rsrc below holds the
            // mean source coordinates.
            PhysicsApiUtil.linkSelections(sourceSelection, PhysicsApiUtil.getCoupling(cp, model.createAverageOperator(src_avgName, model.getFrameType(), false)).selection());
            SymbolicTensor src_avg = model.addNamedVariable(VariableDB.ApiVar.rsrc, variableScope, coordVar.applyFunction(String.valueOf(stateScope) + src_avgName), model.getVariableInfo().doPlot(false));
            String dst_avgName = "dst_avg_" + feature.tag();
            PhysicsApiUtil.linkSelections(destinationSelection, PhysicsApiUtil.getCoupling(cp, model.createAverageOperator(dst_avgName, model.getFrameType(), false)).selection());
            SymbolicTensor dst_avg = model.addNamedVariable(VariableDB.ApiVar.rdst, variableScope, coordVar.applyFunction(String.valueOf(stateScope) + dst_avgName), model.getVariableInfo().doPlot(false));
            // A destination point is moved relative to the destination mean, mapped to the source
            // orientation, and shifted to the source mean. For example, with a mapping that leaves
            // the offset unchanged, a destination mean of 5, a source mean of 0 and a point at 5.2
            // give 0.2.
            SymbolicTensor src2dst = this.mapDestinationToSource(cp, feature, coordVar.subtract(dst_avg)).add(src_avg);
            String exprName = this.getBaseExpression(feature, true);
            // Keeps only the text after the last '.', removing the scope prefix; for a scope 'a.'
            // and tag 'pc1', 'a.src2dst_pc1' becomes 'src2dst_pc1'.
            exprName = exprName.substring(exprName.lastIndexOf(46) + 1);
            // The src2dst extrusion lives on the source side and is evaluated at the mapped
            // coordinates, using the "usetol" option.
            PhysicsApiUtil.linkSelections(sourceSelection, PhysicsApiUtil.getCoupling(cp, model.createGeneralExtrusion(exprName, cp.getSelectedFrameType(), src2dst.toStringRows(), false, "usetol")).selection());
            // The reverse map: a source point relative to the source mean is mapped to the
            // destination orientation and shifted to the destination mean, for the dst2src
            // extrusion on the destination side.
            SymbolicTensor dst2src = this.mapSourceToDestination(cp, feature, coordVar.subtract(src_avg)).add(dst_avg);
            exprName = this.getBaseExpression(feature, false);
            exprName = exprName.substring(exprName.lastIndexOf(46) + 1);
            PhysicsApiUtil.linkSelections(destinationSelection, PhysicsApiUtil.getCoupling(cp, model.createGeneralExtrusion(exprName, cp.getSelectedFrameType(), dst2src.toStringRows(), false, "usetol")).selection());
        }
    }

    public final Selection getDestinationSelection(PhysicsFeature feature) {
        PhysicsFeatureList pfl = feature.feature();
        String name = this.getDestinationSelectionName(feature);
        Selection dst = null;
        // Destination subfeatures take precedence over the generated destination selection
        for (Iterator iter = pfl.iterator(); iter.hasNext();) {
            PhysicsFeature sub = (PhysicsFeature)iter.next();
            // Every DestinationDomains sub-feature adds its selection to the union.
            if (sub.getApplfeatureID().equals(VariableDB.ApiRes.DestinationDomains.name())) {
                dst = sub.selection().union(dst);
            }
        }
        // Without such sub-features, the generated named selection is used if it exists, otherwise
        // an empty copy of the feature selection.
        if (dst == null) {
            if (feature.getModel().selection().index(name) >= 0) {
                dst = feature.getModel().selection(name);
            } else {
                dst = SelectionUtils.emptyCopy(feature.selection());
            }
        }
        return dst;
    }

    private String getDestinationSelectionName(PhysicsFeature feature) {
        return String.valueOf(feature.getApplmode().identifier()) + "_dst_" + feature.tag();
    }

    /**
     * The source is the feature selection minus the destination, so the two sides never share an
     * entity.
     */
    public final Selection getSourceSelection(PhysicsFeature feature) {
        Selection dest = this.getDestinationSelection(feature);
        return feature.selection().difference(dest);
    }

    @Override
    public final SymbolicTensor makeVariableExpression(PhysicsFeature feature, boolean create, boolean prepareForModel) {
        return super.makeVariableExpression(feature, create, prepareForModel);
    }

    /**
     * Returns the scoped extrusion name, src2dst_<tag> or dst2src_<tag>; applyConstraint strips
     * the scope before creating the operator.
     */
    @Override
    public final String getBaseExpression(PhysicsFeature feature, boolean source2destination) {
        String localScope = feature.scopeDot();
        if (source2destination) {
            return String.valueOf(localScope) + "src2dst_" + feature.tag();
        }
        return String.valueOf(localScope) + "dst2src_" + feature.tag();
    }

    /**
     * Boundary pairs are worked out on each call for source and destination, using the domain mask
     * over the model's selection.
     */
    public SymbolicTensor mapSourceToDestination(BaseApplMode cp, PhysicsFeature feature, SymbolicTensor v2) {
        boolean[] dClasses = cp.getDomainClassifier().selectionMask(cp.getModelApplMode().selection(), cp.getModel(), cp.getSDimMax());
        ExprTerms src2dst = this.computeBoundaryPairs(this.getSourceSelection(feature), dClasses);
        ExprTerms dst2src = this.computeBoundaryPairs(this.getDestinationSelection(feature), dClasses);
        this.checkBoundaryPair(feature, src2dst, dst2src);
        // The expression is mapped with src2dst terms and the inverse of dst2src, at a tolerance
        // of 1.0E-4; mapDestinationToSource swaps the roles of the two.
        return VariableUtils.reduceAngleExpression(v2, src2dst, dst2src.inverse(), 1.0E-4);
    }

    public SymbolicTensor mapDestinationToSource(BaseApplMode cp, PhysicsFeature feature, SymbolicTensor v2) {
        boolean[] dClasses = cp.getDomainClassifier().selectionMask(cp.getModelApplMode().selection(), cp.getModel(), cp.getSDimMax());
        ExprTerms src2dst = this.computeBoundaryPairs(this.getSourceSelection(feature), dClasses);
        ExprTerms dst2src = this.computeBoundaryPairs(this.getDestinationSelection(feature), dClasses);
        this.checkBoundaryPair(feature, src2dst, dst2src);
        return VariableUtils.reduceAngleExpression(v2, dst2src, src2dst.inverse(), 1.0E-4);
    }

    /**
     * The Anti variants match the two methods above but call reduceAngleVector instead of
     * reduceAngleExpression.
     */
    public SymbolicTensor mapSourceToDestinationAnti(BaseApplMode cp, PhysicsFeature feature, SymbolicTensor v2) {
        boolean[] dClasses = cp.getDomainClassifier().selectionMask(cp.getModelApplMode().selection(), cp.getModel(), cp.getSDimMax());
        ExprTerms src2dst = this.computeBoundaryPairs(this.getSourceSelection(feature), dClasses);
        ExprTerms dst2src = this.computeBoundaryPairs(this.getDestinationSelection(feature), dClasses);
        this.checkBoundaryPair(feature, src2dst, dst2src);
        return VariableUtils.reduceAngleVector(v2, src2dst, dst2src.inverse(), 1.0E-4);
    }

    public SymbolicTensor mapDestinationToSourceAnti(BaseApplMode cp, PhysicsFeature feature, SymbolicTensor v2) {
        boolean[] dClasses = cp.getDomainClassifier().selectionMask(cp.getModelApplMode().selection(), cp.getModel(), cp.getSDimMax());
        ExprTerms src2dst = this.computeBoundaryPairs(this.getSourceSelection(feature), dClasses);
        ExprTerms dst2src = this.computeBoundaryPairs(this.getDestinationSelection(feature), dClasses);
        this.checkBoundaryPair(feature, src2dst, dst2src);
        return VariableUtils.reduceAngleVector(v2, dst2src, src2dst.inverse(), 1.0E-4);
    }

    /**
     * A null result from computeBoundaryPairs on either side becomes an error that names the
     * feature.
     */
    private void checkBoundaryPair(PhysicsFeature feature, ExprTerms src2dst, ExprTerms dst2src) {
        if (src2dst == null || dst2src == null) {
            FlException error = new MultiphysicsException("Failed_to_deduce_periodic_boundaries");
            error.addParameterPair("Feature", String.valueOf(feature.name()) + " (" + feature.tag() + ")");
            throw error;
        }
    }

    @Override
    public ApplFeatureBase[] getChildFeatures(BaseApplMode cp) {
        // Each instance supplies a PeriodicSubFeature as its child feature.
        return new ApplFeatureBase[]{new PeriodicSubFeature(cp)};
    }

    @Override
    public final int[] computeEDims(BaseApplMode cp, int indepSDim) {
        return new int[]{cp.getSDimMax() - 1};
    }

    @Override
    public IApplFeature.Type getType() {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode cp) {
        return new ModelContributor[]{this};
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode cp) {
        return new PairConstraint[]{this};
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        // This object is listed as its own listener, so the onCreate, onStart, onUpdate and onStop
        // methods below take part next to ConstraintSettings.
        return new ApplModeListener[]{this, new ConstraintSettings()};
    }

    @Override
    public void onRemove(ParamRegistry paramRegistry, BaseApplMode applmode) {
    }

    @Override
    public void onCreate(ParamRegistry pr, BaseApplMode bm) {
        // New features default to Continuity.
        pr.setDefault2(VariableDB.ApiRes.PeriodicType.name(), VariableDB.ApiRes.Continuity.name());
    }

    @Override
    public void onStop(ParamRegistry pr, BaseApplMode bm) {
        pr.addGroup2(this.getDescr(), new String[]{VariableDB.ApiRes.PeriodicType.name()}).asSection();
    }

    @Override
    public void onStart(ParamRegistry pr, BaseApplMode bm) {
        pr.addScalar(VariableDB.ApiRes.PeriodicType.name(), VariableDB.ApiRes.PeriodicType.descr());
    }

    @Override
    public void onUpdate(ParamRegistry pr, BaseApplMode bm) {
        // Offers exactly two choices, Continuity and AntiPeriodicity, as parallel arrays of names
        // and descriptions.
        pr.addValidValues2(VariableDB.ApiRes.PeriodicType.name(), new String[][]{new String[]{VariableDB.ApiRes.Continuity.name(), VariableDB.ApiRes.AntiPeriodicity.name()}, new String[]{VariableDB.ApiRes.Continuity.descr(), VariableDB.ApiRes.AntiPeriodicity.descr()}});
    }

    @Override
    public final DomainType[] computeDomainTypes(int indepSDim, BaseApplMode cp) {
        return new DomainType[]{DomainType.EXTGEOM};
    }

    // Recomputes the generated, locked destination selection from the feature selection
    private void updateSelections(BaseApplMode cp, PhysicsFeature feature) {
        // The same domain mask is used as in the mapping methods, so the generated selection and
        // the boundary pairs see the same classification.
        boolean[] dClasses = cp.getDomainClassifier().selectionMask(cp.getModelApplMode().selection(), cp.getModel(), cp.getSDimMax());
        Selection dom = SelectionUtils.emptyCopy(feature.selection());
        Selection dst = SelectionUtils.emptyCopy(feature.selection());
        Selection src = SelectionUtils.emptyCopy(feature.selection());
        // The first pass splits the feature selection into dom and src; the second splits src into
        // dst and dom, reusing dom as output.
        SelectionUtils.boundaryDirection(cp.getModelApplMode().getGeom(), feature.selection(), dom, src, dClasses, true, 1.0E-4);
        SelectionUtils.boundaryDirection(cp.getModelApplMode().getGeom(), src, dst, dom, dClasses, true, 1.0E-4);
        SelectionList sl = feature.getModel().selection();
        String dstname = this.getDestinationSelectionName(feature);
        Selection sf;
        // The named selection is created once and marked NOREMOVE; later calls reuse it.
        if (sl.index(dstname) < 0) {
            sf = sl.create(dstname);
            sf.getEntityFlags().add(ModelEntityFlags.NOREMOVE.getLiteral());
        } else {
            sf = (Selection)sl.get(dstname);
        }
        // The selection is unlocked only for the write, and the finally block locks it again even
        // if the write fails.
        try {
            sf.setLocked(false);
            // If the second pass leaves dom non-empty, the selection is cleared; otherwise it
            // takes a copy of dst.
            if (!dom.isEmpty()) {
                sf.set(new int[0]);
            } else {
                SelectionUtils.copySelection(dst, sf);
            }
        }
        finally {
            sf.setLocked(true);
        }
    }

    /**
     * Returns null when the selection has no geometry, which checkBoundaryPair turns into an
     * error.
     */
    private ExprTerms computeBoundaryPairs(Selection src, boolean[] dClasses) {
        if (src.geom() == null) {
            return null;
        }
        Selection src1 = SelectionUtils.emptyCopy(src);
        Selection src2 = SelectionUtils.emptyCopy(src);
        return SelectionUtils.boundaryDirection(src.getModel().geom(src.geom()), src, src1, src2, dClasses, false, 1.0E-4);
    }

    @Override
    public void registerEventHandlers(ModelEventManager nem, BaseApplMode bm, PhysicsFeature feature) {
        super.registerEventHandlers(nem, bm, feature);
        nem.addEntityEventHandler(feature, ENTITY_EVENT_TYPES.SELECTION, feature, "ChangedSelectionHandler", false);
        nem.addEntityEventHandler(feature, ENTITY_EVENT_TYPES.REMOVE, feature, "PeriodicConditionRemoved", false);
        // The destination selection is computed once at registration, so it exists before the
        // first selection-change event arrives.
        this.updateSelections(bm, feature);
    }

    @Override
    public void onEntityEvent(ModelEntityEvent ev, PhysicsFeature feature, BaseApplMode bm) {
        if ("ChangedSelectionHandler".equals(ev.getTag())) {
            this.updateSelections(bm, feature);
        } else if ("PeriodicConditionRemoved".equals(ev.getTag())) {
            SelectionList sl = ev.getList().getModel().selection();
            String dstname = this.getDestinationSelectionName(feature);
            if (sl.index(dstname) >= 0) {
                SelectionFeature sf = (SelectionFeature)sl.get(dstname);
                sf.getEntityFlags().remove(ModelEntityFlags.NOREMOVE.getLiteral());
                sl.remove(dstname);
            }
        } else {
            super.onEntityEvent(ev, feature, bm);
        }
    }

    @Override
    public AbstractDim[] getValueSpecs(PhysicsFeature feature) {
        // A frame type given to the constructor takes precedence; its spatial dimension is read
        // from the app mode's application.
        if (this.frameType != null) {
            BaseApplMode amp = (BaseApplMode)feature.getApplmode().getApp();
            return new AbstractDim[]{amp.getSDim(this.frameType)};
        }
        return super.getValueSpecs(feature);
    }

    @Override
    public FeatureList getStudyFeatureList(StudyFeature sf, PhysicsFeature feature, BaseApplMode cp) {
        FeatureList summary = new FeatureList();
        String eqLabel = this.getEquationLabel(sf, feature, cp);
        // A missing label becomes an empty string, so append always gets text.
        if (eqLabel == null) {
            eqLabel = new String();
        }
        for (String fieldID : this.fieldIDs2) {
            String depVar = PhysicsApiUtil.getFieldTagsFor(cp.getModelApplMode(), new String[]{fieldID}, new String[0])[0];
            StringBuilder srcTerm = new StringBuilder(String.valueOf(FeatureItem.fieldTerm(cp, depVar, this.isVectorField(cp, fieldID), "src"))).append(" = ");
            StringBuilder dstTerm = new StringBuilder(String.valueOf(FeatureItem.fieldTerm(cp, depVar, this.isVectorField(cp, fieldID), "dst")));
            FeatureItem eq = new FeatureItem();
            eq.append(srcTerm.toString());
            // Anti-periodicity adds a minus, giving "src = - dst"; continuity gives "src = dst".
            if (feature.getParamValue(VariableDB.ApiRes.PeriodicType.name()).get().equals(VariableDB.ApiRes.AntiPeriodicity.name())) {
                eq.append("- ");
            }
            eq.append(dstTerm.toString()).append(eqLabel);
            summary.add(eq);
        }
        // Named extra variables get the same equations with \textrm{src}/\textrm{dst} subscripts.
        if (this.variableNames != null) {
            for (String var : this.variableNames) {
                StringBuilder srcTerm = new StringBuilder(String.valueOf(var)).append("_{\\textrm{src}} = ");
                StringBuilder dstTerm = new StringBuilder(String.valueOf(var)).append("_{\\textrm{dst}}");
                FeatureItem eq = new FeatureItem();
                eq.append(srcTerm.toString());
                if (feature.getParamValue(VariableDB.ApiRes.PeriodicType.name()).get().equals(VariableDB.ApiRes.AntiPeriodicity.name())) {
                    eq.append("- ");
                }
                eq.append(dstTerm.toString()).append(eqLabel);
                summary.add(eq);
            }
        }
        String[] extraEquStrings = this.getExtraEquations(sf, cp);
        // Extra equations are listed only when a subclass returns some and the constraint type is
        // symmetric; the base getExtraEquations returns null.
        if (extraEquStrings != null && this.isSymmetricConstraint(feature)) {
            for (String var : extraEquStrings) {
                FeatureItem eq = new FeatureItem();
                eq.appendSubstituted(var, "src", "dst");
                summary.add(eq);
            }
        }
        return summary;
    }

    protected String[] getExtraEquations(StudyFeature sf, BaseApplMode cp) {
        return null;
    }

    protected boolean isSymmetricConstraint(PhysicsFeature feature) {
        return feature.hasParam(VariableDB.ApiRes.constraintType.name()) && feature.getParamValue(VariableDB.ApiRes.constraintType.name()).get().equals(VariableDB.ApiRes.symmetricConstraint.name());
    }

    /**
     * Counts as a vector field only when the allowed dimensions are exactly {3}; {2} or {2, 3} do
     * not.
     */
    protected boolean isVectorField(BaseApplMode cp, String fieldID) {
        int[] allowedDim = cp.getApplField(fieldID).getAllowedDim();
        if (allowedDim.length == 1 && allowedDim[0] == 3) {
            return true;
        }
        return false;
    }

    protected String getEquationLabel(StudyFeature sf, PhysicsFeature feature, BaseApplMode cp) {
        return null;
    }

    public final boolean isApplying() {
        return this.applying;
    }

    @Override
    public void onEntityListEvent(ModelEntityListEvent ev, PhysicsFeature feature, BaseApplMode bm) {
        super.onEntityListEvent(ev, feature, bm);
    }
}
