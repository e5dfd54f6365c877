package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.ResourceDataBase;

public class FieldVariableSettings implements ApplModeListener {

    String fieldName;
    String initialValue;
    String initialTimeDerivative = null;
    String defaultExpression;
    private ResourceDataBase resourceDb;
    private boolean annotated = true;

    public FieldVariableSettings(String fieldName, String initialValue, String defaultExpression, ResourceDataBase resourceDb, boolean annotated) {
        this.fieldName = fieldName;
        this.initialValue = initialValue;
        this.defaultExpression = defaultExpression;
        this.resourceDb = resourceDb;
        this.annotated = annotated;
    }

    public FieldVariableSettings(String fieldName, String initialValue, String initialTimeDerivative, String defaultExpression,ResourceDataBase resourceDb, boolean annotated) {
        this(fieldName,initialValue, defaultExpression,resourceDb, annotated);
        this.initialTimeDerivative = initialTimeDerivative;
    }

    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.fieldVariableName.name(), fieldName);
        registry.addScalar(ApiRes.initialValue.name(), initialValue);
        if (initialTimeDerivative != null) {
            registry.addScalar(ApiRes.initialTimeDerivative.name(), initialTimeDerivative);
        }
    }

    @Override
    public void onUpdate(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode) {
        String name = PhysicsApiUtil.uniqueFieldName(applmode, defaultExpression, true);
        registry.setDefault2(ApiRes.fieldVariableName.name(), name);
        registry.setDefault2(ApiRes.initialValue.name(), "0");
        if (initialTimeDerivative != null) {
            registry.setDefault2(ApiRes.initialTimeDerivative.name(), "0");
        }
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
        if (resourceDb != null) {
            registry.addGroup2(resourceDb.descr(),new String [] {ApiRes.fieldVariableName.name(),ApiRes.initialValue.name()}).asSection().annotate().asLabel().setEnabled(annotated);
            if (initialTimeDerivative != null) {
                registry.addToGroup(resourceDb.descr(), ApiRes.initialTimeDerivative.name());
            }
        }
    }
}
