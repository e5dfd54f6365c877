/*
 * Adds a hidden boolean harmonic perturbation parameter when the mode starts. On each update it
 * attaches the constructor's license types as the requirement for the value "1". The remove,
 * create and stop callbacks do nothing.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.util.license.LicenseType;

public class HarmonicPerturbationSettings
  implements ApplModeListener
{
  /**
   * Stored as given and passed as the single row of license requirements in onUpdate.
   */
  private final LicenseType[] licenseTypes;
  
  public HarmonicPerturbationSettings(LicenseType... licenseTypes)
  {
    this.licenseTypes = licenseTypes;
  }
  
  public void onRemove(ParamRegistry paramReg, BaseApplMode appl) {}
  
  public void onCreate(ParamRegistry paramReg, BaseApplMode appl) {}
  
  public void onStop(ParamRegistry paramReg, BaseApplMode appl) {}
  
  public void onStart(ParamRegistry paramReg, BaseApplMode appl)
  {
    BooleanSpec param = new BooleanSpec(VariableDB.ApiRes.harmonicPerturbation.descr());
    paramReg.addSpec(VariableDB.ApiRes.harmonicPerturbation.name(), param).annotate().hide();
  }
  
  public void onUpdate(ParamRegistry paramReg, BaseApplMode appl)
  {
    // One value, "1", is paired with one row of license types, so only enabling the flag is
    // license-restricted.
    paramReg.getSpec(VariableDB.ApiRes.harmonicPerturbation.name())
      .setLicenseRequirements(new String[] { "1" }, new LicenseType[][] { this.licenseTypes });
  }
}
