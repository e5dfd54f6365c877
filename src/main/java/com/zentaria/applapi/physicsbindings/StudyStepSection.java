/*
 * Defines the StudyStep section of an app mode with default value "0" and adds a private listener
 * after the inherited default listeners. That listener matches StudyStepFormHandler except in
 * onStart. There it marks an already registered StudyStep spec read-only instead of adding a new
 * hidden scalar, so the spec must exist by that point.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.featuredef.ApplModeBase;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.analysis.EquationForm;
import com.zentaria.util.methods.ArrayUtils;

public class StudyStepSection extends ApplModeBase {
  public StudyStepSection(BaseApplMode varmode) {
    super(VariableDB.ApiRes.StudyStep.name(), VariableDB.ApiRes.StudyStep.descr(), "0", varmode);
  }
  
  @Override
  protected ApplModeListener[] createDefaultFeatures() {
    // The base class's listeners come first, and the FormHandler is appended last.
    return (ApplModeListener[])ArrayUtils.concat(new ApplModeListener[][] { super.createDefaultFeatures(), { new FormHandler() } });
  }
  
  private static class FormHandler implements ApplModeListener {
    public void onStart(ParamRegistry params, BaseApplMode varmode) {
      // Unlike StudyStepFormHandler, this only fetches and annotates the existing spec and does
      // not hide it.
      params.getActiveSpec(VariableDB.ApiRes.StudyStep.name()).annotate().markReadOnly();
    }
    
    public void onCreate(ParamRegistry params, BaseApplMode varmode) {}
    
    public void onRemove(ParamRegistry params, BaseApplMode varmode) {
      params.addActivator(varmode, VariableDB.ApiRes.EquationForm.name(), VariableDB.ApiRes.EquationSection.name(), VariableDB.ApiRes.form.name(), new String[] { EquationForm.Automatic.id() }, false);
    }
    
    public void onStop(ParamRegistry params, BaseApplMode varmode) {
      params.addGroup2(VariableDB.ApiRes.EquationSection.name(), new String[] { VariableDB.ApiRes.StudyStep.name() });
      // Depends on the group added on the line above, so the order of these calls matters.
      params.getActiveSpec(VariableDB.ApiRes.EquationSection.name()).annotate().markHidden();
    }
    
    public void onUpdate(ParamRegistry params, BaseApplMode varmode) {}
  }
}
