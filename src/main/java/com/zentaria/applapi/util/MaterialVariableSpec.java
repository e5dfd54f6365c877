/*
 * Defines a registry parameter whose valid values are the materials of the model. onStart
 * registers it as a scalar spec, onCreate defaults it to the domain-material entry, and onUpdate
 * attaches a provider that rebuilds the choices on every query. The choices are the
 * domain-material entry, then one entry per model material keyed by tag, then any extra entries.
 * Because a LinkedHashMap holds them, a later duplicate key replaces the description but keeps the
 * first position. The setters change fields that are read at each later registry call, so they
 * affect later callbacks only.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.util.methods.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaterialVariableSpec implements ApplModeListener {

    private String name;

    private String description;

    private String domainMaterialName = VariableDB.ApiRes.dommat.name();

    private String domainMaterialDescr = VariableDB.ApiRes.dommat.descr();

    /**
     * Each row is read as {value, description}, so a row shorter than two elements makes building
     * the choices fail.
     */
    private String[][] extraEntries = new String[0][0];

    /**
     * With no arguments the parameter is named and described by the materialList resource.
     */
    public MaterialVariableSpec() {
        this(VariableDB.ApiRes.materialList);
    }

    public MaterialVariableSpec(ResourceDataBase db) {
        this(db.name(), db.descr());
    }

    public MaterialVariableSpec(String resourceName, String resourceDesc) {
        this.name = resourceName;
        this.description = resourceDesc;
    }

    public void onCreate(ParamRegistry local, BaseApplMode solution) {
        local.setDefault2(name, domainMaterialName);
    }

    public void onStart(ParamRegistry local, BaseApplMode solution) {
        local.addSpec(name, new ScalarSpec(description));
    }

    /**
     * onStop and onRemove leave the registry untouched.
     */
    public void onStop(ParamRegistry local, BaseApplMode solution) {

    }

    public void onRemove(ParamRegistry local, BaseApplMode solution) {

    }

    public void onUpdate(ParamRegistry local, BaseApplMode solution) {
        local.addValidValueProviders2(name, new ValidValueProvider());
    }

    public String getName() {
        return name;
    }

    public void setExtraEntries(String[][] extraEntries) {
        // The rows are stored through StringUtil.deepCopy rather than by keeping the caller's
        // array reference.
        this.extraEntries = StringUtil.deepCopy(extraEntries);
    }

    public MaterialVariableSpec setDomainMaterial(ResourceDataBase db) {
        return setDomainMaterial(db.name(), db.descr());
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MaterialVariableSpec setDomainMaterial(String name, String descr) {
        this.domainMaterialName = name;
        this.domainMaterialDescr = descr;
        return this;
    }

    private class ValidValueProvider implements IValidValueProvider {

        public String[] getValidValueDescrs(ParameterContainer context) {
            // Values and descriptions come from two separate map builds. Their positions line up
            // as long as the model's materials do not change between the two calls.
            Map<String, String> map = buildValidValueMap(context);
            String[] res = new String[map.size()];
            return map.values().toArray(res);
        }

        public String[] getValidValues(ParameterContainer context) {
            Map<String, String> map = buildValidValueMap(context);
            String[] res = new String[map.size()];
            return map.keySet().toArray(res);
        }

        private Map<String, String> buildValidValueMap(ParameterContainer context) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            // Any context that is not a ModelEntity gets an empty map, so both arrays are empty.
            if (context instanceof ModelEntity) {
                final Model model = ((ModelEntity) context).getModel();
                result.put(domainMaterialName, domainMaterialDescr);
                for (Iterator iterator = model.material().iterator(); iterator.hasNext();) {
                    Material dataset = (Material) iterator.next();
                    // The material tag is the stored value, and a "#" plus its display text is the
                    // description.
                    result.put(dataset.tag(), "#" + dataset.getStyledDisplayString().getText());
                }
                for (String[] e : extraEntries) {
                    result.put(e[0], e[1]);
                }
            }
            return result;
        }

        @Override
        public IValidValueProvider clone() {
            // Returns a clone of this provider, or null when super.clone throws
            // CloneNotSupportedException.
            try {
                return (IValidValueProvider) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }

    }

}
