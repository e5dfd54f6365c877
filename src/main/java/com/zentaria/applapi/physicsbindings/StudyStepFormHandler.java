/*
 * Hooks into the app mode lifecycle. On start it adds a hidden, read-only StudyStep scalar. On
 * remove it adds an activator linking the equation section to the form parameter with Automatic as
 * the listed value. On stop it groups StudyStep under the equation section and hides that section.
 * onCreate and onUpdate do nothing.
 */
package com.zentaria.applapi.physicsbindings;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.analysis.EquationForm;

public class StudyStepFormHandler implements ApplModeListener {
  public void onStart(ParamRegistry params, BaseApplMode varmode) {
    params.addScalar(VariableDB.ApiRes.StudyStep.name(), VariableDB.ApiRes.StudyStep.descr()).annotate().markReadOnly().markHidden();
  }
  
  public void onCreate(ParamRegistry params, BaseApplMode varmode) {}
  
  public void onRemove(ParamRegistry params, BaseApplMode varmode) {
    params.addActivator(varmode, VariableDB.ApiRes.EquationForm.name(), VariableDB.ApiRes.EquationSection.name(), VariableDB.ApiRes.form.name(), new String[] { EquationForm.Automatic.id() }, false);
  }
  
  public void onStop(ParamRegistry params, BaseApplMode varmode) {
    params.addGroup2(VariableDB.ApiRes.EquationSection.name(), new String[] { VariableDB.ApiRes.StudyStep.name() });
    // Looks up the group that the previous line creates, so these two calls must stay in this
    // order.
    params.getActiveSpec(VariableDB.ApiRes.EquationSection.name()).annotate().markHidden();
  }
  
  public void onUpdate(ParamRegistry params, BaseApplMode varmode) {}
}
