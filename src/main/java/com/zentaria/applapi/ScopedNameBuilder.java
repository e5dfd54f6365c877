package com.zentaria.applapi;

import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.ValueSelection;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.IVariableContainer;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Selection;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.List;

/** Builds scoped variable names from a scope, an infix and a suffix. */
public class ScopedNameBuilder implements NamedFieldBuilder, Cloneable  {

    public ScopedNameBuilder(Appl2Model appl) {
        this(appl.getScope(), "");
    }

    public ScopedNameBuilder(BaseApplMode applMode) {
        this(applMode.getModelApplMode().scopeDot(), "");
    }

    /**
     * Field initializers run first, so scope, infix and suffix start empty before this body sets
     * them.
     */
    public ScopedNameBuilder(String scope, String suffix) {
        this(scope);
        this.suffix = suffix;
    }

    public ScopedNameBuilder(String scope) {
        this.scope = scope;
    }

    /** Renames the specified field. */
    public String resolve(String baseName) {
        // The constant zero is never scoped, so "0" stays a literal in expressions.
        if(baseName.equals("0")) {
            return "0";
        }
        // A dotted name cannot take a second, non-empty scope.
        if(this.scope != null && this.scope.length() > 0 && baseName.contains(".")) {
            throw new RuntimeException("Not supported.");
        }
        // For example, scope "ht.", an empty infix, suffix "mesh" and name "T" give "ht.Tmesh".
        if(!baseName.contains(".") || ((this.infix.length() <= 0) && (this.suffix.length() <= 0))) {
            // Just apply scope name.
            return new StringBuffer(this.scope).append(this.infix).append(baseName).append(this.suffix).toString();
        } else {
            // Inject the infix before the variable.
            String scopeName = StringUtil.scopePrefix(baseName);
            // Reached only for a dotted name with no builder scope and a non-empty infix or
            // suffix; the name keeps its own prefix and the infix goes after it.
            String varName = baseName.substring(scopeName.length());
            return new StringBuffer(scopeName).append(this.infix).append(varName).append(this.suffix).toString();
        }
    }

    /** Returns the value and selection pairs for the qualified form of the
        supplied name, merged per kind of value. */
    public List<ValueSelection<String>> getValues(String scopedName, int scopeDim, VariableManager vm) {
        // Create the short hand scoped name.
        String qualifiedScopedName = this.resolve(scopedName);
        // Look it up and get the list of name - selection pairs with the same base name.
        List<ValueSelection<String>> values = vm.evaluateVariable(qualifiedScopedName);
        // noEval turns off the merging of "0" values below, so zeros are kept under the qualified
        // name instead.
        boolean noEval = false;
        IVariableContainer var = vm.getScalarVariable(qualifiedScopedName);
        if(var != null) {
            VariableInfo vi = var.getInfo();
            if(vi != null) {
                noEval = vi.noEval();
            }
        }
        // A null result from the manager is treated as no values.
        int vsize = values != null ? values.size() : 0;
        List<ValueSelection<String>> allGeomValues = new ArrayList<ValueSelection<String>>(2);
        int zeroIndex = -1;
        int baseIndex = -1;
        String geometry = null;
        // The result holds at most one merged zero entry and one merged qualified-name entry,
        // unless model expressions are being evaluated; then every value is kept.
        for(int valueIndex = 0; valueIndex < vsize; valueIndex++) {
            int selectionDim = SelectionUtils.selectionDim(values.get(valueIndex).selection);
            // If selection has a geometry associated.
            if(values.get(valueIndex).selection != null && values.get(valueIndex).selection.geom() != null) {
                if(geometry == null) {
                    // Remember first geometry.
                    geometry = values.get(valueIndex).selection.geom();
                } else if(!geometry.equals(values.get(valueIndex).selection.geom())) {
                    // Multiple geometries, undefined value.
                    allGeomValues.clear();
                    // Values on more than one geometry collapse to the bare qualified name with no
                    // selection.
                    allGeomValues.add(new ValueSelection<String>(qualifiedScopedName, null));
                    return allGeomValues;
                }
            }
            // Values with selection dimension -1, meaning everywhere, pass this filter; other
            // values pass only when their dimension is scopeDim and their selection is non-empty.
            if(selectionDim >= 0 && (scopeDim != selectionDim || values.get(valueIndex).selection.isEmpty())) {
                // Skip other dimensions, except -1 means /everywhere/.
                continue;
            }

            // When evaluating model expressions, keep each value as it is.
            if(vm.isEvaluatingModelExprs()) {
                allGeomValues.add(new ValueSelection<String>(values.get(valueIndex).value, values.get(valueIndex).selection));
            } else if(!noEval && "0".equals(values.get(valueIndex).value)) { // (values.get(valueIndex).value) can be null.
                if(zeroIndex < 0) {
                    zeroIndex = allGeomValues.size();
                    allGeomValues.add(new ValueSelection<String>("0", values.get(valueIndex).selection));
                } else {
                    // Add up selection to single scalar case.
                    Selection selection = allGeomValues.get(zeroIndex).selection;
                    // A null selection is replaced by the next one rather than unioned.
                    if(selection == null) {
                        selection = values.get(valueIndex).selection;
                    } else {
                        selection = selection.union(values.get(valueIndex).selection);
                    }
                    allGeomValues.set(zeroIndex, new ValueSelection<String>("0", selection));
                }
            } else if(baseIndex < 0) {
                baseIndex = allGeomValues.size();
                allGeomValues.add(new ValueSelection<String>(qualifiedScopedName, values.get(valueIndex).selection));
            } else {
                // Add up selection to single base case.
                Selection selection = allGeomValues.get(baseIndex).selection;
                if(selection == null) {
                    selection = values.get(valueIndex).selection;
                } else {
                    selection = selection.union(values.get(valueIndex).selection);
                }
                allGeomValues.set(baseIndex, new ValueSelection<String>(qualifiedScopedName, selection));
            }
        }
        // An empty result becomes one entry for the qualified name with no selection, so callers
        // always get at least one value.
        if(allGeomValues.size() == 0) {
            allGeomValues.add(new ValueSelection<String>(qualifiedScopedName, null));
        }
        return allGeomValues;
    }

    /** Sets the suffix. */
    public NamedFieldBuilder withSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /** Sets the infix, inserted between the scope and the variable name. */
    public NamedFieldBuilder setInfix(String infix) {
        this.infix = infix;
        return this;
    }

    public NamedFieldBuilder withPrefix(String scope) {
        this.scope = scope;
        return this;
    }

    /** The scope, for instance "ht". */
    public String getScope() {
        return this.scope;
    }
    
    public NamedFieldBuilder copy(){
    	// The name is not copied here; nextBase copies it.
    	ScopedNameBuilder copy = new ScopedNameBuilder(this.scope);
    	copy.setInfix(infix);
    	copy.withSuffix(suffix);
    	return copy;
    }

    /** The infix. */
    public String getInfix() {
        return this.infix;
    }

    /** Returns an expression referring to the qualified name; the order is not used here. */
    public Expression2 getExpression(String baseVar, int order) {
        return new Expression2().appendText(resolve(baseVar));
    }

    private String suffix = "";
    private String infix = "";
    protected String scope = "";

    public List<Selection> getSelections(int dim) {
        return null;
    }

    /** Appends a tag to the names, after the suffix (for instance "mesh" gives nxmesh). */
    public NamedFieldBuilder withTag(String tag) {
        // Tags accumulate, so withTag("mesh") called twice on an empty suffix gives "meshmesh".
        this.suffix = this.suffix + tag;
        return this;
    }

    /** The name of this builder; by default the prefix it puts before names. */
    public String getName() {
        // The suffix is not part of the default name.
        return this.name != null ? this.name : this.scope + this.infix;
    }

    public NamedFieldBuilder withName(String name) {
        this.name = name;
        return this;
    }

    /** A copy of this builder carrying the given name. */
    public NamedFieldBuilder child(String name) {
        return nextBase().withName(name);
    }

    /** A copy of this builder (of the same kind), to be renamed without changing this one. */
    public NamedFieldBuilder nextBase() {
        try {
            // A shallow clone: the copy keeps this builder's class and all of its fields,
            // including name.
            return (NamedFieldBuilder) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String name = null;
}
