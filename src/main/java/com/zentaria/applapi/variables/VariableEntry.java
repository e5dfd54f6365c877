/*
 * Collects, under one variable name, the expressions that several model entities contribute on
 * their own selections, and turns them into model output. addEntry records each contribution as an
 * Entry and merges its VariableInfo into one shared info, whose type decides what apply does
 * later. Before output, evaluateEntry substitutes locked component values per provider occurrence,
 * and partition folds the entries into pieces with disjoint selections, combining overlaps by
 * operator, by multiplication or by replacement. buildComponents caches the per-component result
 * until resetComponents clears it; addEntry and removeEntry both clear it. apply then writes
 * variables, weak terms, elements, shape selections or constraints through a VariableBuilder once,
 * while getPlotData rebuilds the same pieces for a single entity to produce display rows.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.MultiphysicsMode;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.analysis.SpecialAnalysisID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IVariableContainer;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.ConstrFeature;
import com.zentaria.model.internal.Expr;
import com.zentaria.model.internal.Expression;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.Shape;
import com.zentaria.model.internal.ShapeFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.Unit;
import com.zentaria.model.internal.physics.FeatureInfo;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.model.util.MultiphysicsUtil;
import com.zentaria.nativeutil.NativeStringUtil;
import com.zentaria.util.classes.IndexIterator;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.exceptions.PhysicsAPIException;
import com.zentaria.util.exceptions.UnitException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Combines several expressions, provided by different entities on their
 * selections, under a single variable name.
 */

public class VariableEntry implements IVariableContainer
{
    public static final String nullValue = null;
    /**
     * Prefix that marks an entry's material parameter as a domain-material one in
     * getDomainMaterialSelections: the dommat resource name followed by a dot.
     */
    private static final String dommatPrefix = VariableDB.ApiRes.dommat.name() + ".";

    /**
     * One contribution to the variable: what one provider supplies on one selection, and how it
     * combines with earlier contributions on overlapping parts.
     */
    private static class Entry
    {
        /**
         * Copy of the contributed tensor, with read-only components and the container's flags;
         * null for XMesh entries, which buildComponents, evaluateEntry and toString handle
         * separately.
         */
        SymbolicTensor expression;
        /**
         * Explicit selection; when null, getSelection falls back to the provider's own selection.
         */
        Selection selection;
        boolean slit;
        ModelEntity provider;
        /**
         * When true, overlaps are combined by matrix multiplication in partition, and locked
         * values of later occurrences default to identity entries.
         */
        boolean multiply;
        /**
         * Combining operator for overlaps, such as "+" or "*", or an "if(cond)" form that
         * partition turns into a conditional; null or empty means the newer expression replaces
         * the older one.
         */
        String operator;
        String materialParam;
        /**
         * Indexed like container.components; rewritten by evaluateEntry on every call and left
         * null when no component is locked.
         */
        boolean[] lockedComponents = null; // Components whose value is locked by the provider

        /**
         * Copies only the provider and the combination settings; addEntry fills in expression and
         * selection afterwards.
         */
        public Entry(VariableInfo info)
        {
            provider = info.getProvider();
            slit = info.isSlit();
            multiply = info.mul();
            operator = info.operator();
            materialParam = info.materialParam();
        }

        /**
         * Entries without a provider are always active; otherwise the provider must not be flagged
         * invalid.
         */
        public boolean isActive()
        {
            return provider == null || !provider.cdoInvalid();
        }

        /**
         * With no explicit selection, a new SimpleSelection is built from the provider on each
         * call, so the entry follows whatever the provider currently selects.
         */
        public Selection getSelection()
        {
            return selection == null ? new SimpleSelection(SelectionUtils.selectionOf(provider)) : selection;
        }
    }
    /**
     * Contributions in the order they were added; that order decides, in partition, which entry
     * overrides or combines with which.
     */
    private ArrayList<Entry> entries = new ArrayList<Entry>(3);
    /**
     * Tensor naming the variable's components; its component texts are the variable names used by
     * apply, getValues and getPlotData.
     */
    private SymbolicTensor container;
    private String baseName;
    /**
     * Merged description of all entries: the first addEntry copies its argument and later ones
     * merge into it, so it is null until then.
     */
    private VariableInfo info = null;
    /**
     * Set after the first completed apply, so repeated calls return at once.
     */
    private boolean applied;
    /**
     * Cache indexed by container component, each list holding value/selection pairs whose
     * selections do not overlap; null means buildComponents must rebuild it.
     */
    private ArrayList<ValueSelection<String>>[] componentValues = null;
    /**
     * Set while resolveUnit converts one of this entry's expressions, so a nested resolveUnit on
     * the same entry reports a circular dependency instead of recursing without end.
     */
    private boolean unitInProgress = false;

    /**
     * Marks every container component read-only; contributions are kept separately in entries
     * rather than written into the container.
     */
    VariableEntry(String baseName, SymbolicTensor container)
    {
        this.container = container;
        this.baseName = baseName;
        for (int i = 0; i < container.components.length; i++)
            container.components[i].setReadOnly(true);
    }

    /**
     * Adds one contribution and returns this for chaining. A merge failure is rethrown with the
     * variable and the description attached. Order matters here: resetComponents drops any cached
     * values before the expression is stored, and the default operator is read from the info as
     * already merged.
     */
    VariableEntry addEntry(SymbolicTensor expression, Selection selection, VariableInfo info, VariableManager varData)
    {
        if (this.info == null)
            this.info = info.copy();
        else
        {
            try
            {
                this.info.merge(info);
            }
            catch (FlException e)
            {
                e.addParameterPair("Variable", container.toString());
                e.addParameterPair("Description", info.description());
                throw e;
            }
        }
        Entry e = new Entry(info);
        e.selection = selection;
        // Harmonic perturbation handling and material requests apply only to expression variables
        // provided by a physics feature.
        if (info.type().equals(VariableInfo.Type.Expression) && info.getProvider() instanceof PhysicsFeature)
        {
            PhysicsFeature provider = (PhysicsFeature) info.getProvider();
            // A right-hand-side contribution from a harmonic perturbation is always added to
            // earlier contributions with "+", and its expression is wrapped through
            // applyFunction("linper").
            if (info.rightHandSide() &&
                (provider.getApplfeatureID().equals(VariableDB.ApiRes.HarmonicPerturbation.name())
                 || PhysicsUtil.isHarmonicPerturbation(provider)))
            {
                e.operator = "+";
                expression = expression.applyFunction("linper");
            }
            // The request is registered against this entry so that removeEntry can withdraw it
            // later; an entry with an empty selection makes no request.
            if (info.materialParam() != null && !e.getSelection().isEmpty())
            {
                varData.addMaterialRequest(provider, info.materialParam(), this);
            }
        }
        entries.add(e);
        resetComponents();
        // XMesh entries carry no expression, yet they still count for getProviders, removal and
        // toString.
        if (!info.type().equals(VariableInfo.Type.XMesh))
        {
            // Additive variables give an entry the merged info's operator unless one is already
            // set, as the harmonic perturbation branch does.
            if (this.info.add() && e.operator == null)
                e.operator = this.info.operator();
            // The flags get a new array filled from the container's, so at this point the entry's
            // flags equal the container's, and changing one array leaves the other as it is.
            e.expression = expression.clone();
            e.expression.flags = new boolean[container.flags.length];
            System.arraycopy(container.flags, 0, e.expression.flags, 0, container.flags.length);
            for (int i = 0; i < e.expression.components.length; i++)
                e.expression.components[i].setReadOnly(true);
        }
        else
            e.expression = null;
        return this;
    }

    /**
     * Returns the disjoint value/selection pairs for one component text, building the cache first.
     * For Integration variables it returns, for any component text, one pair holding the component
     * text itself with a null selection. Any other type with an unknown component throws.
     */
    List<ValueSelection<String>> getValues(String component, VariableManager varData)
    {
        buildComponents(varData);
        switch (getType())
        {
            case Integration:
                return Arrays.asList(new ValueSelection<String>(component, null));
        }
        int ix = indexOfComponent(component);
        if (ix >= 0)
            return componentValues[ix];
        else
            throw new RuntimeException("Variable component '" + component + "' is not part of this container.");
    }

    /**
     * Emits the variable through the builder according to its type, at most once. Expression
     * variables marked for plotting must have a description and then fall through into the Weak
     * and Integration path, which builds the component values and writes them. Shape links shape
     * selections, Constraint creates a constraint, XMesh does nothing, and Summation or any other
     * type throws.
     */
    void apply(VariableBuilder builder, VariableManager varData)
    {
        if (applied)
            return;
        switch (getType())
        {
            case Expression:
                if (info.doPlot() && info.description() == null)
                {
                    PhysicsAPIException e = new PhysicsAPIException("A_variable_made_available_for_postprocessing_must_have_a_description");
                    e.addParameterPair("Variable", getBaseName());
                    throw e;
                }
            case Weak:
            case Integration:
                buildComponents(varData);
                applyExpressions(builder);
                break;
            case XMesh:
                break;
            case Shape:
                applySelections(builder);
                break;
            case Summation:
                throw new RuntimeException("Unsupported type");
            case Constraint:
                applyShapeConstraint(builder);
                break;
            default:
                throw new RuntimeException("Unsupported type");
        }
        applied = true;
    }

    /**
     * Turns the first two entries into one constraint: entry 0 and entry 1 are evaluated with a
     * shared occurrence map and passed as the two tensors, on entry 0's selection. Both must
     * exist, since entries.get(1) throws with fewer. A shape name containing a dot names a shaped
     * variable that receives the constraints; otherwise a new constraint feature is created for
     * that shape. The builder's entity is switched to the provider and restored in finally, even
     * on failure.
     */
    private void applyShapeConstraint(VariableBuilder builder)
    {
        ShapedVariable sv = null;
        if (info.shape().contains("."))
            sv = builder.getVariableRegistry().findShapedVariable(info.shape(), info.getProvider());
        ModelEntity oldEntity = builder.getModelEntity();
        try
        {
            builder.setEntity(info.getProvider());
            HashMap<ModelEntity, Integer> EntityOccurrences = new HashMap<ModelEntity, Integer>();
            SymbolicTensor t1 = evaluateEntry(0, EntityOccurrences);
            SymbolicTensor t2 = evaluateEntry(1, EntityOccurrences);
            if (sv != null)
            {
                sv.addConstraints(t1, t2, builder, entries.get(0).getSelection());
            }
            else
            {
                ConstrFeature cfeat = builder.createConstrFeature(builder.createConstr(new String[] {info.shape()}), t1, t2);
                SelectionUtils.copySelection(entries.get(0).getSelection(), cfeat.selection());
            }
        }
        finally
        {
            builder.setEntity(oldEntity);
        }
    }

    /**
     * Fills the component cache once. Entries are first given their locked values and partitioned,
     * in insertion order, into pieces with disjoint selections; then each piece is evaluated per
     * component. Example: one piece on domains 1-3 whose component evaluates to two values, one on
     * domain 1 and one on domains 2-3, yields two pairs, and any part that no evaluated value
     * covers falls back to the raw text.
     */
    private void buildComponents(VariableManager varData)
    {
        if (componentValues != null)
            return;
        componentValues = new ArrayList[container.components.length];
        for (int c=0; c<container.components.length; c++)
            componentValues[c] = new ArrayList<ValueSelection<String>>();
        List<SymbolicTensor> expressions = new ArrayList<SymbolicTensor>(entries.size());
        List<Selection> selections = new ArrayList<Selection>(entries.size());
        // Shared across all entries, so a provider's first entry gets occurrence 0, its second 1,
        // and so on.
        HashMap<ModelEntity, Integer> EntityOccurrences = new HashMap<ModelEntity, Integer>();
        for (int i=0; i<entries.size(); i++)
        {
            if (entries.get(i).expression == null) continue;
            SymbolicTensor e = evaluateEntry(i, EntityOccurrences);
            // oldIndex -1 and null indices are passed because occurrence numbers are needed only
            // for plot rows.
            this.partition(e, entries.get(i), -1, expressions, selections, null);
        }
        for (int n=0; n<expressions.size(); n++)
        {
            for (int c=0; c<container.components.length; c++)
            {
                Expression2 expression = expressions.get(n).getComponent(new int[] {c});
                String rawValue = expression.assembleText();
                Selection rest = selections.get(n);
                // With noEval set, rest stays the whole piece selection and only the raw-text
                // fallback below applies.
                if (!info.noEval())
                {
                    List<ValueSelection<String>> values = expression.evaluate(varData, SelectionUtils.selectionDim(rest));
                    // Material parameter references are split even when they evaluate to one
                    // value, so that value keeps only its own intersection instead of taking the
                    // whole piece.
                    if (values.size() != 1 || rawValue.startsWith("material.parameter."))
                    { // Split the selection among the evaluated values, so there are no overlaps
                        for (int i=0; i<values.size(); i++)
                        {
                            Selection selection = selections.get(n).intersection(values.get(i).selection);
                            if (selection.isEmpty()) continue;
                            // Subtracting each assigned part leaves in rest only what no evaluated
                            // value covers.
                            rest = rest.difference(selection);
                            componentValues[c].add(new ValueSelection<String>(values.get(i).value, selection));
                        }
                    }
                    else
                    { // A single value: use the whole remaining selection
                        componentValues[c].add(new ValueSelection<String>(values.get(0).value, rest));
                        // A null rest marks the piece as fully assigned, so no raw fallback is
                        // added.
                        rest = null;
                    }
                }
                if (rest != null && !rest.isEmpty())
                {
                    // Unassigned expressions pass through NativeStringUtil.convert before they are
                    // stored; assigned ones keep their assembled text.
                    if (expression.isAssigned())
                        componentValues[c].add(new ValueSelection<String>(rawValue, rest));
                    else
                        componentValues[c].add(new ValueSelection<String>(NativeStringUtil.convert(rawValue), rest));
                }
            }
        }
        // The lists stay unchanged until resetComponents, so spare capacity is released.
        for (int c=0; c<container.components.length; c++)
            componentValues[c].trimToSize();
    }

    /**
     * Returns a copy of entry index with its locked components replaced, or null for XMesh
     * entries. It advances the provider's occurrence count in the shared map and rewrites the
     * entry's lockedComponents, so within one pass calls must follow entry order with a single map
     * for the occurrences to match what lockedValue indexes.
     */
    private SymbolicTensor evaluateEntry(int index, HashMap<ModelEntity, Integer> entityOccurrences)
    {
        Entry e = entries.get(index);
        if (e.expression == null) return null;
        Integer occurrence = entityOccurrences.get(e.provider);
        if (occurrence == null)
            occurrence = 0;
        else
            ++occurrence;
        entityOccurrences.put(e.provider, occurrence);
        SymbolicTensor t = e.expression.clone();
        e.lockedComponents = null;
        for (int c = 0; c < container.components.length; c++)
        {
            // The container's component text, not the entry's, is the key used to look up the
            // provider's locked values.
            String depValue = lockedValue(container.components[c].assembleText(), e.provider, occurrence);
            if (depValue != null)
            {
                if (e.lockedComponents == null)
                    e.lockedComponents = new boolean[container.components.length];
                e.lockedComponents[c] = true;
                // For later occurrences of the same provider, a locked value is replaced
                // by the neutral element of the operation: 1 on the main diagonal when
                // multiplying or for *, ^ and &&, otherwise 0
                if (e.multiply || e.operator != null)
                {
                    String zeroOrOne = "0";
                    if (e.multiply)
                    {
                        // Example: with multiply set on a 2x2 container, the components whose
                        // linear index equals that of (0,0) or (1,1) get "1" and the others "0";
                        // with operator "+", every locked component of a later occurrence gets
                        // "0".
                        int[] dims = container.getDims();
                        for (int d = 0; d < dims[0]; d++)
                        {
                            if (container.linearIndex(new int[] {c}) == container.linearIndex(d, d))
                            {
                                zeroOrOne = "1";
                                break;
                            }
                        }
                    }
                    else
                        if (e.operator.equals("*") || e.operator.equals("^") || e.operator.equals("&&"))
                            zeroOrOne = "1";
                    // The first occurrence keeps the locked text itself, so combining it with
                    // later occurrences of the same provider leaves it unchanged, as in v + 0 or v
                    // * 1.
                    if (occurrence > 0)
                        depValue = zeroOrOne;
                }
                // The locked component becomes plain text, replacing whatever the entry's
                // expression had in that place.
                t.components[c] = new Expression2().appendText(depValue);
            }
        }
        return t;
    }

    /**
     * Writes the cached component values through the builder. buildComponents must run first,
     * since componentValues is read without a null check. For a right-hand side in a frequency or
     * eigenvalue study the value is multiplied by exp(i*phase); for a frequency-linearized study
     * of frequency-domain physics it is also wrapped in linper, so "F" becomes
     * "linper((F)*exp(i*phase))".
     */
    private void applyExpressions(VariableBuilder builder)
    {
        String[] descriptions = getDescriptions();
        Physics pfeat = info.getModelApplMode();
        StudyFeature study;
        AnalysisID analysisID = null;
        // Without a study feature, analysisID stays null, which turns off both phase and linper.
        if ((study = builder.getStudyFeature()) != null)
            analysisID = ((IAnalysisOperation)study.getOperation()).getAnalysisID();
        boolean phase = info.rightHandSide() && analysisID != null &&
            (analysisID.isSpecialCaseOf(ComAnalysisID.Frequency.id()) ||
             analysisID.isSpecialCaseOf(ComAnalysisID.Eigenvalue.id()));
        boolean linper = phase && analysisID.isSpecialCaseOf(SpecialAnalysisID.Frequencylinearized.id())
            && pfeat != null && PhysicsApiUtil.isFrequencyDomain((IApplMode)pfeat.getApp());

        for (int c=0; c<componentValues.length; c++)
        {
            String component = container.getComponent(new int[] {c}).assembleText();
            if (component.equals("0"))
                continue; // No need to spend any time on this 
            List values = componentValues[c];
            for (int i=0; i<values.size(); i++)
            {
                // A null or empty value produces no output for its selection.
                if (((ValueSelection)values.get(i)).value == null
                    || ((String)((ValueSelection)values.get(i)).value).length() == 0)
                    continue;
                // Don't need to split up selections here, as we do that
                // before we come here
                switch (getType())
                {
                    default:
                        VariableManager varData = builder.getVariableRegistry();
                        // The builder supplies the expression group for this selection. Names are
                        // shortened against the group's scope, and values are expanded to complete
                        // names using the full or the short scope, as useFullScope chooses.
                        Expr group = builder.getExpression(((ValueSelection)values.get(i)).selection, info);
                        String name = varData.getShortVariableName(container.getComponent(new int[] {c}).assembleText(), group.scopeDot());
                        String value = varData.replaceWithCompleteNames((String)((ValueSelection)values.get(i)).value, info.useFullScope() ? group.scopeDot() : group.shortScopeDot());
                        if (phase)
                            value = "(" + value + ")*exp(i*phase)";
                        if (linper)
                            value = "linper(" + value + ")" ;
                        // The placeholder "0" creates the expression entry, so its encryption key
                        // can be set before the next set writes the real value.
                        if (info.encrypt())
                        {
                            group.set(name, "0");
                            ((Expression)group.getExpressions().get(name)).setEncryptionKey(1);
                        }
                        // Descriptions are read by component index c, so a non-null descriptions
                        // array must have at least one element per container component.
                        group.set(name, value, (descriptions == null ? "" : FlLocale.getString(descriptions[c])));
                        break;
                    case Weak:
                        // A weak expression on a non-global selection gets its own weak feature;
                        // on a global or null selection it is added to the provider's first ODE
                        // instead.
                        if (((ValueSelection)values.get(i)).selection != null &&
                            !((ValueSelection)values.get(i)).selection.isGlobal())
                            builder.createWeak((String)((ValueSelection)values.get(i)).value, ((ValueSelection)values.get(i)).selection, info);
                        else
                        {
                            ModelEntity old = builder.getModelEntity();
                            try
                            {
                                builder.setEntity(info.getProvider());
                                Ode[] odes = builder.getOdes();
                                if (odes.length == 0)
                                    odes = new Ode[] {builder.getOde("ode", true)};
                                // The term is written at index weak().length + 1, for example 3
                                // when two weak terms already exist.
                                int weakIx = odes[0].weak().length + 1;
                                odes[0].weak(weakIx, (String)((ValueSelection)values.get(i)).value);
                            }
                            finally
                            {
                                builder.setEntity(old);
                            }
                        }
                        break;
                    case Integration:
                        String compValue = (String)((ValueSelection)values.get(i)).value;
                        String elemName = container.getComponent(new int[]{c}).assembleText();
                        // Each Integration component becomes an element named after the container
                        // component text.
                        builder.createElement(elemName, compValue, ((ValueSelection)values.get(i)).selection, info);
                        break;
                    case Summation:
                        throw new RuntimeException("Unsupported type");

                }
            }
        }
    }

    /**
     * Gathers, for each shape name, the union of the selections of all entries that use it,
     * keeping slit entries apart, then links each union to the shape feature and makes it inherit.
     * Only entries whose expression is a ShapedVariable take part, and components that are zero or
     * have an empty or "0" shape name are skipped. Slit selections reach only shape names that
     * also have a non-slit entry, because the output loop runs over the non-slit map.
     */
    private void applySelections(VariableBuilder builder)
    {
        // Linked maps keep shape names in order of first use, so shape features are visited in
        // that order.
        Map<String, Selection> shapes = new LinkedHashMap<String, Selection>();
        Map<String, Selection> slits = new LinkedHashMap<String, Selection>();
        for (int i=0; i<entries.size(); i++)
        {
            Entry e = entries.get(i);
            if (!(e.expression instanceof ShapedVariable))
                continue;
            ShapedVariable sv = (ShapedVariable)e.expression;
            for (int expr=0; expr<sv.components.length; expr++)
            {
                if (sv.getComponent(new int[] {expr}).isZero())
                    continue;
                String shapeName = sv.getShapeBaseName(new int[] {expr});
                if (shapeName == null || shapeName.length() == 0 || shapeName.equals("0"))
                    continue;
                // union receives the map's current value, which is null for the first entry of a
                // shape name.
                if (e.slit)
                    slits.put(shapeName, e.getSelection().union(slits.get(shapeName)));
                else
                    shapes.put(shapeName, e.getSelection().union(shapes.get(shapeName)));
            }
        }
        for (Map.Entry<String, Selection> mapEntry : shapes.entrySet())
        {
            Shape shapeFeat = builder.getShape(mapEntry.getKey());
            if (slits.containsKey(mapEntry.getKey()))
            {
                PhysicsApiUtil.linkSelections(slits.get(mapEntry.getKey()), shapeFeat.slits());
                shapeFeat.slits().inherit(true);
            }
            PhysicsApiUtil.linkSelections(mapEntry.getValue(), shapeFeat.selection());
            shapeFeat.selection().inherit(true);
        }
    }

    @Override
    public String toString()
    {
        // Lists each entry's expression, separated by " |" and a newline, with "xmesh" standing
        // for entries without one.
        StringBuffer buf = new StringBuffer();
        buf.append(baseName).append(" = ");
        for (int i=0; i<entries.size(); i++)
        {
            if (entries.get(i).expression != null)
                buf.append(entries.get(i).expression.toString());
            else
                buf.append("xmesh");
            if (i < entries.size()-1)
                buf.append(" |\n");
        }
        return buf.toString();
    }

    /**
     * Merges one entry's expression into the running list of pieces, whose selections are pairwise
     * disjoint, and replaces the lists' contents in place. Each old piece that overlaps the
     * entry's remaining selection is split: the overlap gets the combined expression, the old-only
     * part keeps the old one, and the overlap leaves rest. What remains gets the new expression
     * alone. Example with "+": old A on {1,2} and new B on {2,3} give A+B on {2}, A on {1} and B
     * on {3}.
     */
    private void partition(SymbolicTensor newExpr, Entry entry, int oldIndex, List<SymbolicTensor> oldExpressions, List<Selection> oldSelections, List<Integer> oldIndices)
    {
        List<Selection> newSelections = new ArrayList<Selection>(oldExpressions.size() + 1);
        List<SymbolicTensor> newExpressions = new ArrayList<SymbolicTensor>(oldExpressions.size() + 1);
        List<Integer> newIndices = null;
        if (oldIndices != null)
            newIndices = new ArrayList<Integer>(oldExpressions.size() + 1);
        // If using an operator like "if(cond)op", carefully reassemble depending on cond
        SymbolicTensor cond = null;
        // For an operator "if(c)", the text between "if(" and the last character becomes the
        // condition, so "if(t>1)" gives "t>1"; overlaps then become if(c, new, old) and the
        // new-only part if(c, new, 0).
        if (entry.operator != null && entry.operator.startsWith("if"))
            cond = new SymbolicTensor(entry.operator.substring("if(".length(), entry.operator.length() - 1));

        Selection rest = entry.getSelection();
        for (int i=0; i<oldSelections.size(); i++)
        {
            // When indices are tracked, a replaced overlap and the new-only rest take oldIndex,
            // while combined overlaps and old-only parts keep the old piece's index.
            Integer index = oldIndices != null ? oldIndices.get(i) : -1;
            // Once rest is empty no later piece can overlap, so a null selection skips the
            // intersection.
            Selection selection = rest.isEmpty() ? null
                : oldSelections.get(i).intersection(rest);
            // No overlap with current selections
            if (selection == null || selection.isEmpty())
            {
              newExpressions.add(oldExpressions.get(i));
              newSelections.add(oldSelections.get(i));
              if (oldIndices != null)
                  newIndices.add(oldIndices.get(i));
            }
            else
            { // Found overlap
                // Precedence: a non-empty operator first, then matrix multiplication, then plain
                // replacement, in which the newer entry wins.
                if (entry.operator != null && entry.operator.length() > 0)
                {
                    if (cond != null)
                        newExpressions.add(VariableUtils.applyFunction("if", cond, newExpr, oldExpressions.get(i)));
                    else
                        newExpressions.add(oldExpressions.get(i).applyBinary(entry.operator, newExpr));
                }
                else if (entry.multiply)
                    newExpressions.add(oldExpressions.get(i).multiply(newExpr));
                else
                {
                    newExpressions.add(newExpr);
                    index = oldIndex;
                }
                newSelections.add(selection);
                if (oldIndices != null)
                    newIndices.add(index);

                // Now if there were any Selection left behind, use old expression
                Selection newsel = oldSelections.get(i).difference(selection);
                if (!newsel.isEmpty())
                {
                    newExpressions.add(oldExpressions.get(i));
                    newSelections.add(newsel);        
                    if (oldIndices != null)
                        newIndices.add(oldIndices.get(i));            
                }
                rest = rest.difference(selection);
            }
        }
        if (!rest.isEmpty())
        {
            if (cond != null)
                newExpressions.add(VariableUtils.applyFunction("if", cond, newExpr, new SymbolicTensor("0")));
            else
                newExpressions.add(newExpr);
            newSelections.add(rest);
            if (oldIndices != null)
                newIndices.add(oldIndex);
        }
        // The caller's lists are updated in place because buildComponents and getPlotData keep
        // passing the same list objects for every entry.
        oldExpressions.clear();
        oldSelections.clear();
        oldExpressions.addAll(newExpressions);
        oldSelections.addAll(newSelections);
        if (oldIndices != null)
        {
            oldIndices.clear();
            oldIndices.addAll(newIndices);
        }
    }

    /**
     * Providers aligned with entries in insertion order; an entry without a provider gives null.
     */
    public ModelEntity[] getProviders()
    {
        ModelEntity[] ret = new ModelEntity[entries.size()];
        for (int i=0; i<entries.size(); i++)
            ret[i] = (entries.get(i)).provider;
        return ret;
    }

    /**
     * The result is aligned with entries. A slot holds the entry's selection only when its
     * material parameter starts with the domain-material prefix and its provider is in the model;
     * every other slot stays null.
     */
    Selection[] getDomainMaterialSelections()
    {
        Selection[] ret = new Selection[entries.size()];
        
        for (int i=0; i<entries.size(); i++) {
        	if (entries.get(i).materialParam != null && entries.get(i).materialParam.startsWith(dommatPrefix))
        	{
        		if(!entries.get(i).provider.isInModel())
            		continue;
        		 ret[i] = (entries.get(i)).getSelection();
        	}
        }
        return ret;
    }
    /**
     * Removes every entry whose provider is flagged invalid, even if it lies outside entity, or is
     * found by containedBy for entity, and returns whether no entries remain. A null entity
     * removes nothing and returns false.
     */
    boolean removeEntriesFor(ModelEntity entity, VariableManager varData)
    {
        if (entity == null) return false; // Can't remove variables without provider.
        // Iterating from the end keeps the indices of entries not yet visited valid while entries
        // are removed.
        for (int i=entries.size()-1; i>=0; i--)
        {
            ModelEntity provider = (entries.get(i)).provider;
            if (provider != null && (provider.cdoInvalid() || ModelInternalUtil.containedBy(entity, provider)))
                removeEntry(i , varData);
        }
        if (entries.size() == 0)
            return true;
        else
            return false;
    }

    /**
     * The type comes from the merged info, so it reflects all entries added so far.
     */
    VariableInfo.Type getType()
    {
        return info.type();
    }

    public VariableInfo getInfo() {
        return info;
    }

    public com.zentaria.model.internal.physics.Physics getModelApplMode()
    {
        return info.getModelApplMode();
    }

    /**
     * Finds one unit for all components. An explicit unit in the info comes first. Otherwise, for
     * an Expression with no quantity, each entry's component expressions are tried; with a
     * quantity, its first derived unit is used, or a temporary unit built from its dimension. Any
     * other type with neither unit nor quantity returns null and registers nothing. An explicit
     * unit whose dimension differs from the quantity's throws. The result, possibly null, is then
     * registered for every container component.
     */
    public Unit resolveUnit(IUnitConverter unitConverter, IVariableData vd)
    {
        // Guard against circular variable dependencies
        if(unitInProgress)
        {
            UnitException ue = new UnitException("Circular_variable_dependency_detected");
            ue.addParameterPair("Variable", baseName);
            throw ue;
        }
        // Try find a unit through explicit unit, quantity or derive variable
        String unit = info.unit();
        IPhysicalQuantity quantity = info.id();
        Unit u = null;
        // The unit text is evaluated wrapped as "1[...]", so "m" is read as "1[m]".
        if (unit != null)
            u = ((UnitConverter)unitConverter).getUnit("1[" + unit + "]", 0);
        if (u == null)
            if (quantity == null)
            if (getType().equals(VariableInfo.Type.Expression))
                for (int e=0; e<entries.size(); e++)
                {
                    if (entries.get(e).expression == null) continue;
                    for (Expression2 expr : entries.get(e).expression.getComponents())
                    {
                        // Failing expressions are skipped; within one entry the search stops at
                        // the first component that yields a unit.
                        try
                        {
                            // The flag is set only around the conversion and is cleared in
                            // finally, even when getUnit throws.
                            unitInProgress = true;
                            String text = vd.replaceWithCompleteNames(expr.toString(), entries.get(e).provider.shortScopeDot());
                            u = ((UnitConverter)unitConverter).getUnit(text, SelectionUtils.selectionDim(entries.get(e).getSelection()));
                        }
                        catch (UnitException ue)
                        { // Just try next expression or component
                        }
                        finally
                        {
                            unitInProgress = false;
                        }
                        if (u != null)
                            break;
                    }
                }
            else
                return null;
            else
            { // Use the first derived unit of the quantity, or create one from its dimension
                u = ((UnitConverter)unitConverter).getFirstDerivedUnit(quantity.dimension(), quantity.fieldName());
                if (u == null)
                    u = ((UnitConverter)unitConverter).createUnit(quantity.dimension(), "tmp");
            }
        else if (quantity != null && !Arrays.equals(u.dimension(), quantity.dimension()))
            throw new RuntimeException("Dimensions differ between quantity and specified unit for variable '" + baseName + "'.");
        // Group the components
        for (Expression2 component : container.getComponents())
        {
            ((UnitConverter)unitConverter).hashVariable(null, component.assembleText(), u); 
            // A preferred unit is recorded only when a unit was found.
            if (u != null)
                ((UnitConverter)unitConverter).addPreferredUnit(u, component.assembleText());
        }
        return u;
    }

    /**
     * Returns the stored description for scalars or when there are no entries. For vectors, and
     * for matrices whose two frames share a frame type, outside a 3D coordinate system, it returns
     * "#" followed by the localized description and the localized frame type in parentheses when
     * the first entry's geometries have distinct frames. Without a description it returns an empty
     * string.
     */
    public String getDescription()
    {
        if (info != null && info.description() != null)
        {
            if (!container.isScalar() && !entries.isEmpty())
            {
                AbstractDim frm = container.getFrame(0);
                if ((container.isVector() || (container.isMatrix() && frm.sharesFrameTypeWithSystem(container.getFrame(1))))
                    && !frm.getCoordsysTag().equals(new NDimCoordsys(3).getCoordsysTag()))// 3D should never be ambiguous
                {
                    // Get the geometries to which the component frames belong, to check if the frames are distinct 
                    GeomSequence geoms = (entries.get(0)).getSelection().getGeomSequence();
                    if (geoms != null && VariableUtils.hasDistinctFrames(geoms))
                        return '#' + FlLocale.getString(info.description()) + " (" + FlLocale.getString(frm.getFrameType().descr())+")";
                }
            }
            return info.description();
        }
        else
            return "";
    }

    /**
     * Explicit per-component descriptions take precedence; otherwise names are derived from the
     * container and the single description.
     */
    public String[] getDescriptions()
    {
        if (info.descriptions() != null)
            return info.descriptions();
        else
            return VariableUtils.tensorComponentNames(container, info.description());
    }

    /**
     * An unknown component throws; a known component beyond the available descriptions gets an
     * empty string.
     */
    public String getDescription(String component)
    {
        String[] componentDescriptions = getDescriptions();
        int ix = indexOfComponent(component);
        if (ix < 0)
            throw new RuntimeException("Variable component '" + component + "' is not part of this container.");
        if (componentDescriptions != null && componentDescriptions.length > ix)
            return componentDescriptions[ix];
        else
            return "";
    }

    public String getGroup()
    {
        return info == null ? null : info.group();
    }

    /**
     * Returns "#" plus the physics name, followed by the localized sub-interface description in
     * parentheses when subApp names one found in a multiphysics interface; null without physics or
     * info.
     */
    public String getPhysicsDescr()
    {
        com.zentaria.model.internal.physics.Physics pfeat = getModelApplMode();
        if (pfeat == null || info == null)
            return null;
        String ret = "#" +  pfeat.name();
        if (info.subApp() != null && info.subApp().length() > 0
            && (pfeat.getApp() instanceof MultiphysicsMode))
        {
            BaseApplMode childAppl = ((MultiphysicsMode)pfeat.getApp()).getSubAppByID(info.subApp());
            if (childAppl != null)
                ret += " (" + FlLocale.getString(childAppl.getDescr(), true) + ")";
        }
        return ret;
    }

    /**
     * The physics tag, with "_" and subApp appended when subApp is set: tag "p1" with subApp "s1"
     * gives "p1_s1".
     */
    public String getPhysicsGroup()
    {
        if (getModelApplMode() == null || info == null)
            return null;
        String ret = getModelApplMode().tag();
        if (info.subApp() != null && info.subApp().length() > 0)
            ret += "_" + info.subApp();
        return ret;
    }

    /**
     * Reports whether any active entry lives on entity dimension dim, or, when dimension is true,
     * on dim or higher. A global selection matches when dim is -1 or dimension is true, and with
     * dim -1 only global selections match. Example: dim 1, dimension true and a selection of
     * dimension 2 give true.
     */
    public boolean hasEdim(int dim, boolean dimension)
    {
        for(Entry e : entries)
        {
            if (!e.isActive())
                continue;
            Selection ss = e.getSelection();
            if (ss.isGlobal() && (dim == -1 || dimension))
                return true;
            if (dim > -1 && !ss.isEmpty())
            {
                for (int exdim : ss.dimension())
                    if ((exdim == dim) || (dimension && (exdim > dim)))
                        return true; 
            }
        }
        return false;
    }

    public boolean showInPlotList()
    {
        return info.doPlot();
    }

    /**
     * The key is the container's name, which need not equal baseName.
     */
    public String getKey()
    {
        return container.getName();
    }

    public String getBaseName()
    {
        return baseName;
    }

    public SymbolicTensor getContainer()
    {
        return container;
    }

    /**
     * The next buildComponents call rebuilds the cache from all current entries.
     */
    public void resetComponents()
    {
        componentValues = null;
    }

    /**
     * Withdraws the entry's material request when it has a parameter and drops the cache; returns
     * the removed expression, which is null for XMesh entries.
     */
    private SymbolicTensor removeEntry(int i, VariableManager varData)
    {
        Entry removed = entries.remove(i);
        if (removed.materialParam != null)
            varData.removeMaterialRequest(removed.materialParam, this);
        resetComponents();
        return removed.expression;
    }

    public int[] getSize()
    {
        return container.getDims();
    }

    /**
     * Linear search by component text; gives -1 when nothing matches and the first match when
     * texts repeat.
     */
    int indexOfComponent(String component)
    {
        int ix = -1;
        for (int c=0; c<container.components.length; c++)
        {
            if (container.getComponent(new int[] {c}).assembleText().equals(component))
            {
                ix = c;
                break;
            }
        }
        return ix;
    }

    public String[] getComponents()
    {
        String[] ret = new String[container.components.length];
        for (int i=0; i<container.components.length; i++)
            ret[i] = container.getComponent(new int[] {i}).assembleText();
        return ret;
    }

    /**
     * Decided by the type of the first frame; a container with no frames throws.
     */
    public boolean isAxisymmetric()
    {
        if (container.getFrames().length > 0)
            return container.getFrame(0).getType().isAxi();
        else
            throw new RuntimeException("Cannot deduce if this variable lives on an axisymmetric system");
    }

    /**
     * Returns rows of display data for the entries of this container that are
     * provided by the given entity. Each row is a String[] whose columns depend
     * on the variable type.
     */
    List<String[]> getPlotData(ModelEntity entity)
    {
        List<String[]> list = new ArrayList<String[]>();
        if (info.hide())
            return list;

        VariableManager varData = (VariableManager)entity.getModel().physics().getVarData();
        UnitConverter unitConv = (UnitConverter)entity.getConverter();

        // Only the entity's own entries with an expression are folded in, and each piece records
        // an occurrence number, so rows can show the order, operation and locked marker of the
        // entry that supplied them. Constraint entries are not partitioned but listed one after
        // another, because a constraint row reads the next piece as its test expression.
        List<SymbolicTensor> expressions = new ArrayList<SymbolicTensor>(entries.size());
        List<Selection> selections = new ArrayList<Selection>(entries.size());
        List<Integer> indices = new ArrayList<Integer>(entries.size());
        HashMap<ModelEntity, Integer> entityOccurrences = new HashMap<ModelEntity, Integer>();
        HashMap<Integer, boolean[]> lockedComps = new HashMap<Integer, boolean[]>();
        HashMap<Integer, String> operations = new HashMap<Integer, String>();
        for (int i=0; i<entries.size(); i++)
        {
            // Only entries of this entity that have an expression
            if (!entity.equals(entries.get(i).provider) || entries.get(i).expression == null)
                continue;
            SymbolicTensor e = evaluateEntry(i, entityOccurrences);
            // Read after evaluateEntry, so this is the occurrence just assigned: 0 for the
            // entity's first entry, 1 for its second.
            int occurrence = entityOccurrences.get(entries.get(i).provider);
            if (getType().equals(VariableInfo.Type.Constraint))
            { // Need to get the complete expression, so that the
              // test can be examined.
                expressions.add(e);
                selections.add(entries.get(i).getSelection());
                indices.add(occurrence);
            }
            else
                this.partition(e, entries.get(i), occurrence, expressions, selections, indices);
            if (entries.get(i).lockedComponents != null)
            {
                lockedComps.put(occurrence, entries.get(i).lockedComponents);
            }
            operations.put(occurrence, this.describeOperation(i));
        }
        for (int n=0; n<expressions.size(); n++)
        {
            // Names already listed for this expression, to avoid duplicates
            String friendlyScope = entity.shortScopeDot();
            HashSet<String> duplicateTester = new HashSet<String>();
            Integer entityOrder = indices.get(n);
            // Pieces whose entry had no locked component get an all-false array.
            boolean[] lockedComponents = lockedComps.containsKey(entityOrder)?lockedComps.get(entityOrder):new boolean[container.components.length];
            // IndexIterator walks every index of the container's dimensions; zero components and
            // names already listed for this piece are skipped.
            for (int[] dd : new IndexIterator(this.getSize(), false))
            {
                String index = container.getComponent(dd).assembleText();
                String varName = varData.getShortVariableName(index, friendlyScope);
                if (container.getComponent(dd).isZero()
                    || duplicateTester.contains(varName))
                    continue;
                
                boolean isLocked = lockedComponents[container.linearIndex(dd)];
                // Locked components show their literal text and others their toString form, then
                // both are shortened against the entity's scope, keeping the long form if
                // shortening fails.
                String exp = (isLocked ? expressions.get(n).getComponent(dd).assembleText() : expressions.get(n).getComponent(dd).toString());
                try
                {
                    exp = varData.replaceWithShortNames(exp, friendlyScope);
                }
                catch (FlException ignored)
                {}

                List<String> tabledata = new ArrayList<String>();

                switch (getType())
                {
                    // Expression rows: marker icon, name, expression, unit symbol, description,
                    // selection, operation and occurrence.
                    case Expression:
                        tabledata.add((isLocked ? "warning_problem.png" : null));
                        tabledata.add(varName);
                        tabledata.add(exp);
                        try
                        {
                            Unit u = unitConv.getUnit(index, 0);
                            tabledata.add(u != null ? u.symbol() : "");
                        }
                        catch (UnitException ignored)
                        {
                            tabledata.add("");
                        }

                        tabledata.add(FlLocale.getString(this.getDescription(index)));
                        tabledata.add(selections.get(n).toString());
                        tabledata.add(operations.get(entityOrder));
                        tabledata.add(entityOrder.toString());
                        duplicateTester.add(varName);
                        break;
                    // Weak rows: marker icon, expression, name, frame description (empty for a
                    // global selection) and selection; names are not added to the duplicate check.
                    case Weak:
                        tabledata.add((isLocked ? "warning_problem.png" : null));
                        tabledata.add(exp);
                        tabledata.add(varName);
                        if (selections.get(n).isGlobal())
                            tabledata.add("");
                        else
                            tabledata.add(FlLocale.getString(this.frameDescription(entity.getModel(), info.frameTag())));
                        tabledata.add(selections.get(n).toString());
                        break;
                    case Shape:
                        // Shape rows appear only for ShapedVariable pieces with a shape name or
                        // the global frame tag: name, shape name, unit, description, frame,
                        // selection and operation.
                        if (expressions.get(n) instanceof ShapedVariable)
                        {
                            ShapedVariable sv = (ShapedVariable)expressions.get(n);
                            String shapeBaseName = sv.getShapeBaseName(dd);
                            String shapeName = sv.getShapeName(dd);
                            String frameTag = sv.getFrameTag();
                            boolean global = "#global#".equals(frameTag);
                            if (shapeBaseName != null && shapeBaseName.length() > 0 || global)
                            {
                                tabledata.add(varName);
                                tabledata.add(FlLocale.getString(shapeName));
                                try
                                {
                                    Unit u = unitConv.getUnit(index, 0);
                                    tabledata.add(u != null ? u.symbol() : "");
                                }
                                catch (UnitException ignored)
                                {
                                    tabledata.add("");
                                }
                                tabledata.add(FlLocale.getString(this.getDescription(index)));
                                tabledata.add(FlLocale.getString(this.frameDescription(entity.getModel(), frameTag)));
                                tabledata.add(selections.get(n).toString());
                                tabledata.add(operations.get(entityOrder));
                                duplicateTester.add(varName);
                            }
                        }
                        break;
                    // Constraint rows: marker icon, constraint expression, test expression, an
                    // optional shape, name and selection. The next piece supplies the test, and
                    // when no piece follows, the expression itself is shown inside test(...).
                    case Constraint:
                        tabledata.add((isLocked ? "warning_problem.png" : null));
                        tabledata.add(exp);
                        if (n+1<expressions.size())
                        {
                            try
                            {
                                exp = varData.replaceWithShortNames(expressions.get(n+1).getComponent(dd).toString(), friendlyScope);
                            }
                            catch (FlException fle){}
                            tabledata.add(exp);
                        }
                        else // Expression may be too complicated to reverse engineer. Just display
                             // probably as it was specified by user
                        {
                            tabledata.add("test(" + exp + ")");
                        }
                        // If a dotted shape name resolves to no shaped variable, the row is
                        // dropped entirely.
                        if (info.shape().contains("."))
                        {
                            ShapedVariable sv = varData.findShapedVariable(info.shape(), entity);
                            if (sv == null)
                            {
                                tabledata.clear();
                                break;
                            }
                            else
                            {
                                // When the container and the shaped variable have equal sizes, the
                                // matching component's shape is shown; otherwise that of component
                                // 0.
                                if (Arrays.equals(getSize(), sv.getDims()))
                                    tabledata.add(FlLocale.getString(sv.getShapeName(dd)));
                                else
                                    tabledata.add(FlLocale.getString(sv.getShapeName(new int[] {0})));
                            }
                        }
                        else if (ArrayUtils.contains(entity.getModel().shape().tags(), info.shape()))
                        {
                            Shape shapeModelEntry = entity.getModel().shape(info.shape());
                            List<String> shapeEntries = new ArrayList<String>();
                            Iterator iter = shapeModelEntry.feature().iterator();
                            while (iter.hasNext())
                            {
                                ShapeFeature shapeFeat = (ShapeFeature)iter.next();
                                // Each shape feature is listed by the lower-cased name of its
                                // model class.
                                String shapeType = shapeFeat.eClass().getName().toLowerCase(Locale.ENGLISH);
                                shapeEntries.add(shapeType);
                            }
                            // Shaped constraints should either have a shape all over,
                            // or possibly a shape for each component
                            if (getSize()[0] == shapeEntries.size() && getSize()[1] == 1)
                                tabledata.add(shapeEntries.get(dd[0]));
                            else
                            {
                                if (shapeEntries.size() > 0)
                                {
                                    // We still have to display something
                                    tabledata.add(shapeEntries.get(0));
                                }
                                else
                                    tabledata.add("");
                            }                        
                        }
                        tabledata.add(varName);
                        tabledata.add(selections.get(n).toString());
                        break;
                }
                if (tabledata.size() > 0)
                {
                    list.add(tabledata.toArray(new String[tabledata.size()]));
                }
            }
            if (!getType().equals(VariableInfo.Type.Expression))
                break; // Only expressions list more than the first partition
        }
        return list;
    }

    /**
     * Builds a comma-separated label: multiply with slit gives the localized
     * "Matrix_multiplication" and "Slit" joined by ", ". Multiplication hides the operator, the
     * trailing separator is cut, and an entry with nothing to report gives "".
     */
    private String describeOperation(int entryId)
    {
        StringBuilder ret = new StringBuilder();
        Entry e = entries.get(entryId);
        if (e.multiply)
            ret.append(FlLocale.getString("Matrix_multiplication")).append(", ");
        else if (e.operator != null)
        {
          ret.append(FlLocale.getString("Operation_x#" + e.operator)).append(", ");
        }
        if (e.slit)
            ret.append(FlLocale.getString("Slit")).append(", ");
        if (ret.length() > 2)
            return ret.substring(0, ret.length() - 2);
        else return "";
    }

    /**
     * Empty when the model has no frame with that tag.
     */
    private String frameDescription(Model model, String frameName)
    {
        String frameDescr = "";
        if (StringArrayUtil.contains(model.frame().tags(), frameName))
            frameDescr = FrameType.getFrameType(model.frame(frameName)).descr();
        return frameDescr;
    }

    //Look for locked expressions
    private String lockedValue(String match, ModelEntity provider, int occurrence)
    {
        if (provider instanceof PhysicsFeature)
        {
            PhysicsFeature phType = (PhysicsFeature) provider;
            FeatureInfo fi = phType.featureInfo("info");
            
            if (match.startsWith("root.") && getType().equals(VariableInfo.Type.Expression))
                match = phType.getModel().physics().getVarData().getShortVariableName(match, phType.shortScopeDot());
            String[] vals = null;
            switch (getType())
            {
                case Expression:
                    vals = fi.lock(match, occurrence);
                    occurrence = 0; // Locked values already distinguish between occurrences, should not index occurrence as well
                    break;
                // Falls through into the Constraint lookup, with occurrence forced to 0.
                case Weak:
                    occurrence = 0; // No occurrence indexing for weak expressions
                case Constraint:
                    vals = fi.lock(match);
                    break;
            }
            if (vals != null && occurrence < vals.length && vals[occurrence].length() > 0)
            {
                return vals[occurrence];
            }
        }
        return null;
    }
    /**
     * Returns the expressions of entries whose provider is entity itself, compared by identity;
     * failing that, those of entries whose provider lies in the same physics; failing that, or
     * with a null entity or no entries, a one-element list holding the container.
     */
    public List<SymbolicTensor> getContainersFor(ModelEntity entity)
    {
        List<SymbolicTensor> noEntityList = Arrays.asList(container);
        if (entries == null || entries.size() == 0) 
        	return noEntityList;
        
        if (entity == null)
        {
            return noEntityList;
        }
       
        List<SymbolicTensor> result = new ArrayList<SymbolicTensor>();
        
        for (Entry en : entries)
        {
            if (en.provider == entity && en.expression != null)
                result.add(en.expression);
        }
        
        if (result.size() == 0)
        {
            Physics applMode = MultiphysicsUtil.getContainingPhysics(entity);
            if (applMode != null)
            {
                for (Entry en : entries)
                {
                    if (applMode == MultiphysicsUtil.getContainingPhysics(en.provider) && en.expression != null)
                        result.add(en.expression);
                }
            }
        }
        
        if (result.size() > 0)
        	return result;
        else 
        	return noEntityList;
    }

    /**
     * True as soon as two providers lie in different physics interfaces; providers outside any
     * physics are ignored, so a single physics or none gives false.
     */
    public boolean isSharedPhysicsVariabel()
    {
        if (entries == null || entries.size() == 0)
            return false;
        
        Physics sharedAppl = null;
        for (Entry en : entries)
        {
            Physics applMode = MultiphysicsUtil.getContainingPhysics(en.provider);
            if (applMode == null)
                continue;
            if (sharedAppl == null)
            {
                sharedAppl = applMode;
                continue;
            }
            if (sharedAppl != applMode) //shared physics variabel.
            {
                return true;
            }
        }
        
        return false;
    }
}
