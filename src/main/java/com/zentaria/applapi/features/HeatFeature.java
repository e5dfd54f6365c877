package com.zentaria.applapi.features;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.fieldvars.InitialValueSetter;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

import java.util.HashMap;

/**
 * The initial-values feature ({@code init}) that every interface gets first:
 * one parameter per field of the interface, holding the field's initial value.
 */
public class HeatFeature extends ApplFeatureBase {

  public HeatFeature(BaseApplMode mode) {
    // Named by the init resource.
    super(ApiRes.init, mode);
  }

  /** Defines the parameters of the feature: an initial value per field, named by its variable, "0" by default. */
  public void configure(ParamRegistry spec, BaseApplMode mode) throws FlException {
    for (String fieldID : mode.getFieldIDs()) {
      for (String name : fieldNames(mode, fieldID)) {
        // The isSpec check means a name already declared is neither added again nor has its
        // default reset.
        if (!spec.isSpec(name)) {
          spec.addScalar(name, mode.getApplField(fieldID).getFieldDescr());
          // Every initial value defaults to "0".
          spec.setDefault2(name, "0");
        }
      }
    }
  }

  /** The variable names of the interface's fields of the given IDs, which InitialValueSetter looks up. */
  private static String[] fieldNames(BaseApplMode mode, String... fieldIDs) {
    // Maps field IDs to the variable names of the interface's model-level interface.
    return PhysicsApiUtil.getFieldTagsFor(mode.getModelApplMode(), fieldIDs, new String[0]);
  }

  @Override
  protected ApplModeListener[] createDefaultFeatures() {
    return new ApplModeListener[] {new ApplModeListener() {
      public void onStart(ParamRegistry pr, BaseApplMode bam) {
        // Only onStart does anything: it declares the parameters. The other events leave them
        // untouched.
        configure(pr, bam);
      }

      public void onStop(ParamRegistry pr, BaseApplMode bam) {
      }

      public void onUpdate(ParamRegistry pr, BaseApplMode bam) {
      }

      public void onCreate(ParamRegistry pr, BaseApplMode bam) {
      }

      public void onRemove(ParamRegistry pr, BaseApplMode bam) {
      }
    }};
  }

  @Override
  protected int[] computeEDims(BaseApplMode applMode, int nSDims) {
    // Domains only, at the highest space dimension.
    return new int[] {applMode.getSDimMax()};
  }

  @Override
  public IApplFeature.Type getType() {
    return IApplFeature.Type.EXCLUSIVE;
  }

  /** Initial-values nodes override each other only, not the interface's other exclusive features. */
  @Override
  public String[] getOverwrittenBy(IApplMode applMode, int nSDims) {
    // Only other init nodes override this one.
    return new String[] {ApiRes.init.name()};
  }

  @Override
  public ModelContributor[] getShapeContributions(PhysicsFeature feat, BaseApplMode appMode) {
    // No shapes: initial values do not create variables.
    return new ModelContributor[0];
  }

  @Override
  public PairConstraint[] getVariableContributions(PhysicsFeature feat, BaseApplMode appMode) {
    // One setter covers the variables of all fields, given an empty map.
    return new PairConstraint[] {new InitialValueSetter(fieldNames(appMode, appMode.getFieldIDs()), new HashMap<String, String>())};
  }

  @Override
  public LicenseType[] licenseRequirements() {
    return new LicenseType[0];
  }
}
