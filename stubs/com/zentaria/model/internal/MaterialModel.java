// Stand-in for the host program's com.zentaria.model.internal.MaterialModel (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.param.VectorSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A property group of a material: named property values, the model inputs they depend on and their functions. */
public class MaterialModel extends ModelEntity implements ParameterEntity {
    protected final Map<String, ParamSpec> specs = new LinkedHashMap<String, ParamSpec>();
    protected final Store params = new Store(this) {
        public ParamSpec getSpec(String name) {
            return specOf(name);
        }

        public String[] specNames() {
            return specs.keySet().toArray(new String[specs.size()]);
        }
    };
    protected String[] inputs = new String[0];
    protected final FunctionFeatureList funcs;

    public MaterialModel(Model model, String tag) {
        super(model, tag);
        this.funcs = new FunctionFeatureList(model, this);
    }

    public void setSpec(String name, ParamSpec spec) {
        specs.put(name, spec);
    }

    /** The spec of a property: as set, else a scalar or a vector spec of the size of its value. */
    private ParamSpec specOf(String name) {
        ParamSpec s = specs.get(name);
        if (s != null || !params.params.containsKey(name)) {
            return s;
        }
        int n = params.params.get(name).length();
        return n <= 1 ? new ScalarSpec(name) : new VectorSpec(n, name);
    }

    public Store store() {
        return params;
    }

    @Override
    protected ModelEntity setProperty(String name, Object value) {
        params.set(name, value);
        return this;
    }

    @Override
    public String getString(String name) {
        return params.getParamValue(name).getString();
    }

    public String[] input() {
        return inputs.clone();
    }

    public MaterialModel input(String[] inputs) {
        this.inputs = inputs.clone();
        return this;
    }

    public FunctionFeatureList func() {
        return funcs;
    }

    /** The value of a property with each old name replaced by the new one (whole words). */
    public ParamValue getExpr(String name, List<String> oldNames, List<String> newNames) {
        String[][] v = (String[][]) getParamValue(name).getValue();
        for (String[] row : v) {
            for (int j = 0; j < row.length; j++) {
                for (int k = 0; k < oldNames.size() && k < newNames.size(); k++) {
                    row[j] = row[j].replaceAll("\\b" + java.util.regex.Pattern.quote(oldNames.get(k)) + "\\b",
                            java.util.regex.Matcher.quoteReplacement(newNames.get(k)));
                }
            }
        }
        return new ParamValue(name, v);
    }

    /** The entity opens a namespace of its own. */
    @Override
    protected String scopeName() {
        return tag;
    }
}
