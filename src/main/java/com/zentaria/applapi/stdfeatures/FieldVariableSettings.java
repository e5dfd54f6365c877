/*
 * Registers a field variable's name and initial value, plus an optional initial time derivative.
 * The derivative is enabled only through the six-argument constructor. Each callback checks
 * initialTimeDerivativeDescr for null, so the derivative is declared, defaulted and grouped
 * together or not at all. onCreate picks the default name through uniqueFieldName, and onStop
 * groups the parameters only when a resource database was given.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.ResourceDataBase;

public class FieldVariableSettings implements ApplModeListener {

    String fieldNameDescr;
    String initialValueDescr;
    /**
     * Null means there is no initial time derivative parameter.
     */
    String initialTimeDerivativeDescr = null;
    String defaultFieldName;
    private ResourceDataBase resourceDb;
    /**
     * Enables the section label in onStop; both constructors overwrite this initializer.
     */
    private boolean annotated = true;

    public FieldVariableSettings(String fieldNameDescr, String initialValueDescr, String defaultFieldName, ResourceDataBase resourceDb, boolean annotated) {
        this.fieldNameDescr = fieldNameDescr;
        this.initialValueDescr = initialValueDescr;
        this.defaultFieldName = defaultFieldName;
        this.resourceDb = resourceDb;
        this.annotated = annotated;
    }

    public FieldVariableSettings(String fieldNameDescr, String initialValueDescr, String initialTimeDerivativeDescr, String defaultFieldName,ResourceDataBase resourceDb, boolean annotated) {
        // Chains to the five-argument constructor before setting the derivative description.
        this(fieldNameDescr,initialValueDescr, defaultFieldName,resourceDb, annotated);
        this.initialTimeDerivativeDescr = initialTimeDerivativeDescr;
    }

    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.fieldVariableName.name(), fieldNameDescr);
        registry.addScalar(ApiRes.initialValue.name(), initialValueDescr);
        if (initialTimeDerivativeDescr != null) {
            registry.addScalar(ApiRes.initialTimeDerivative.name(), initialTimeDerivativeDescr);
        }
    }

    @Override
    public void onUpdate(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode) {
        // The default name is the result of PhysicsApiUtil.uniqueFieldName for defaultFieldName in
        // this application mode, not defaultFieldName taken as is.
        String name = PhysicsApiUtil.uniqueFieldName(applmode, defaultFieldName, true);
        registry.setDefault2(ApiRes.fieldVariableName.name(), name);
        registry.setDefault2(ApiRes.initialValue.name(), "0");
        if (initialTimeDerivativeDescr != null) {
            registry.setDefault2(ApiRes.initialTimeDerivative.name(), "0");
        }
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
        // Without a resource database no group is created, and the parameters stay ungrouped.
        if (resourceDb != null) {
            registry.addGroup2(resourceDb.descr(),new String [] {ApiRes.fieldVariableName.name(),ApiRes.initialValue.name()}).asSection().annotate().asLabel().setEnabled(annotated);
            if (initialTimeDerivativeDescr != null) {
                registry.addToGroup(resourceDb.descr(), ApiRes.initialTimeDerivative.name());
            }
        }
    }
}
