/*
 * Declares and configures discretization parameters through the application mode's lifecycle
 * callbacks. onStart adds the specs, onCreate fills in defaults, onUpdate sets valid values and
 * onStop places the parameters into groups under the Discretization section. These steps cover
 * discretization levels, an optional per-field real/complex value type used when complex splitting
 * is on, and the frame type. The parameter names added in onStart are the ones the other callbacks
 * refer to. onRemove attaches a frame consistency activator to the frame group.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.ActiveSpecImpl;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.util.FrameConsistencyActivator;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.VectorSpec;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscretizationSettings
  implements ApplModeListener
{
  /**
   * When true, a hidden row-label vector and a value-type vector are added, one entry per field
   * ID.
   */
  private final boolean splitComplex;
  /**
   * When false, the frame parameter is hidden in onStart.
   */
  private boolean frameListed;
  /**
   * When true, the only valid frame is the mode's default frame type; otherwise material and
   * spatial are offered.
   */
  private boolean useDefaultFrame;
  
  public DiscretizationSettings(boolean frameListed, boolean useDefaultFrame, boolean splitComplex)
  {
    this.frameListed = frameListed;
    this.useDefaultFrame = useDefaultFrame;
    this.splitComplex = splitComplex;
  }
  
  public void onRemove(ParamRegistry paramReg, BaseApplMode appl)
  {
    // Uses the same "<frame>_group" name that onStop creates.
    paramReg.setActivator(appl, VariableDB.ApiRes.frame.name() + "_group", new FrameConsistencyActivator(false), false);
  }
  
  public void onCreate(ParamRegistry paramReg, BaseApplMode appl)
  {
    // One default per distinct discretization parameter, as collected by getDiscretizationInfos.
    for (IDiscretizationInfo di : getDiscretizationInfos(appl)) {
      paramReg.setDefault2(di.getParameterName(), di.getDefaultLevel());
    }
    String[] fieldIds = appl.getFieldIDs();
    // Both arrays are indexed like fieldIds. Every value type starts as "complex", and labels
    // start empty so that the first match below wins.
    String[] labels = new String[fieldIds.length];String[] valueTypes = new String[fieldIds.length];
    Arrays.fill(labels, "");
    Arrays.fill(valueTypes, "complex");
    // Label each field row with the description of the first physics field mapped to it
    for (String fid : appl.getFieldTags())
    {
      PhysicsField phyf = appl.getPhysicsField(fid);
      int fieldIndex = ArrayUtils.indexOf(fieldIds, phyf.getApplfieldID());
      // A negative index means the physics field's application field ID is not among the mode's
      // field IDs, and it is skipped. If two tags map to the same ID, the first tag's description
      // is kept.
      if ((fieldIndex >= 0) && (labels[fieldIndex].length() == 0)) {
        labels[fieldIndex] = FlLocale.getString(phyf.getField().getFieldDescr());
      }
    }
    // Labels and value types are stored as defaults only when splitting is on, matching the specs
    // added in onStart.
    if (this.splitComplex)
    {
      paramReg.setDefaultArray("hiddenRowLabels", labels);
      paramReg.setDefaultArray(VariableDB.ApiRes.valueType.name(), valueTypes);
    }
    paramReg.setDefault2(VariableDB.ApiRes.frame.name(), appl.getDefaultFrameType().name());
  }
  
  public void onStop(ParamRegistry paramReg, BaseApplMode appl)
  {
    for (IDiscretizationInfo di : getDiscretizationInfos(appl)) {
      paramReg.addToGroup(VariableDB.ApiRes.Discretization.descr(), di.getParameterName());
    }
    if (this.splitComplex)
    {
      ActiveSpecImpl p;
      // With several fields the value types are shown as a table. Its first column is the
      // read-only hidden labels, width 40. Its second is the editable value type, width 20. With
      // one field the value type is added directly.
      if (appl.getFieldIDs().length > 1)
      {
        PropAnnotationInfo.TableInfo table = new PropAnnotationInfo.TableInfo(new String[] { "Dependent_variable", VariableDB.ApiRes.valueType.descr() }).editable(new boolean[] { false, true }).columnWidths(new int[] { 40, 20 });
        p = paramReg.addGroup2("valueTypeTable", new String[] { "hiddenRowLabels", VariableDB.ApiRes.valueType.name() }).asPanel();
        p.annotate().tableInfo(table).label("Value_types_when_using_splitting_of_complex_variables");
        // p is reassigned to the Discretization group entry, so the annotation below applies to
        // the table's placement there.
        p = paramReg.addToGroup(VariableDB.ApiRes.Discretization.descr(), "valueTypeTable");
      }
      else
      {
        p = paramReg.addToGroup(VariableDB.ApiRes.Discretization.descr(), VariableDB.ApiRes.valueType.name());
      }
      // In both branches the entry is marked advanced, hidden by default, and of discretization
      // type.
      p.annotate().advanced().shownByDefault(false).type(IAnnotation.AdvancedType.DISCRETIZATION);
    }
    // The frame gets its own group, shown as a section inside Discretization.
    paramReg.addGroup2(VariableDB.ApiRes.frame.name() + "_group", new String[] { VariableDB.ApiRes.frame.name() });
    paramReg.addToGroup(VariableDB.ApiRes.Discretization.descr(), VariableDB.ApiRes.frame.name() + "_group").asSection();
  }
  
  public void onStart(ParamRegistry paramReg, BaseApplMode appl)
  {
    for (IDiscretizationInfo di : getDiscretizationInfos(appl)) {
      paramReg.addScalar(di.getParameterName(), di.getDescription());
    }
    if (this.splitComplex)
    {
      int nfields = appl.getFieldIDs().length;
      // Holds one label per field for the table's first column and is never shown on its own.
      paramReg.addSpec("hiddenRowLabels", new VectorSpec(nfields, "")).annotate().hide();
      paramReg.addSpec(VariableDB.ApiRes.valueType.name(), new VectorSpec(nfields, "Value_type_when_using_splitting_of_complex_variables"));
    }
    ParamSpec frame = paramReg.addScalar(VariableDB.ApiRes.frame.name(), VariableDB.ApiRes.frame.descr());
    if (!this.frameListed) {
      frame.annotate().hide();
    }
  }
  
  public void onUpdate(ParamRegistry paramReg, BaseApplMode appl)
  {
    for (IDiscretizationInfo di : getDiscretizationInfos(appl)) {
      // Allowed level names are paired with their descriptions, as value names and display names.
      paramReg.addValidValues2(di.getParameterName(), new String[][] { di.getAllowedLevels(), di.getLevelDescriptions() });
    }
    if (this.splitComplex) {
      // Internal values "real" and "complex" with their display names.
      paramReg.addValidValues2(VariableDB.ApiRes.valueType.name(), new String[][] { { "real", "complex" }, { "Real", "Complex" } });
    }
    if (this.useDefaultFrame) {
      paramReg.addValidValues2(VariableDB.ApiRes.frame.name(), new String[][] { { appl.getDefaultFrameType().name() }, { appl.getDefaultFrameType().descr() } });
    } else {
      paramReg.addValidValues2(VariableDB.ApiRes.frame.name(), new String[][] { { FrameType.material.name(), FrameType.spatial.name() }, { FrameType.material.descr(), FrameType.spatial.descr() } });
    }
  }
  
  /**
   * Walks the field IDs in order and keeps each field's discretization info that has a parameter.
   * It deduplicates by parameter name, so the first field using a name wins.
   */
  protected IDiscretizationInfo[] getDiscretizationInfos(BaseApplMode appl)
  {
    List<IDiscretizationInfo> iinfos = new ArrayList();
    Set<String> added = new HashSet();
    for (String f : appl.getFieldIDs())
    {
      IDiscretizationInfo idi = appl.getDiscretizationInfo(appl.getApplField(f));
      if ((idi.hasParameter()) && (!added.contains(idi.getParameterName())))
      {
        iinfos.add(idi);
        added.add(idi.getParameterName());
      }
    }
    // Fall back to the application mode's own discretization when no field has one
    if (iinfos.size() == 0)
    {
      // null asks for the mode-level info. The result is empty if that info also has no parameter.
      IDiscretizationInfo idi = appl.getDiscretizationInfo(null);
      if (idi.hasParameter()) {
        iinfos.add(idi);
      }
    }
    return iinfos.toArray(new IDiscretizationInfo[iinfos.size()]);
  }
}
