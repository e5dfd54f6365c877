/*
 * Resource variable working in one of two modes. With a fixed material name it defers to the
 * superclass update. With a null name it drives a parameter named by database.matName(), which
 * defaults to userdef and whose choices come from MaterialValueProvider: userdef plus the material
 * models of the chosen material that define this variable. Name matching is turned off in both
 * modes.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A subclass of MaterialResourceVariable that either has a fixed material name or, when no
 * material name is given, gets its material from a dynamic enum selection property that offers
 * "User defined" and the material models of the selected material.
 */
public class MaterialSelectionVar extends MaterialResourceVariable {
	  private String materialName;
	  private String displayName;
	  
	  /**
	   * A null resource database gives a null material name and therefore the dynamic mode.
	   */
	  public MaterialSelectionVar(VariableDataBase variableData,   
			  ResourceDataBase resourceDB,
			  String[][] valueAndDescription) {
	    this(variableData, resourceDB == null ? null : resourceDB.name(), 
	    		valueAndDescription);
	  }

	  public MaterialSelectionVar(VariableDataBase variableData, 
			  String materialName,  String[][] valueAndDescription) {
		  
		  // The material name is kept here rather than passed up. displayName is captured from the
		  // superclass field name at construction time, and only setDisplayName changes it
		  // afterwards.
		  super(variableData, null,valueAndDescription);
		  this.materialName = materialName;
		  this.displayName = super.getFieldName();
	  }
	  
	  /** 
	   * Create a MaterialVariables that depend on a dynamic enum selection 
	   */
	  public MaterialSelectionVar(VariableDataBase variableData, 
			  String[][] valueAndDescription) {
	    // The cast selects the String constructor; a bare null would be ambiguous with the
	    // ResourceDataBase overload.
	    this(variableData, (String) null,  valueAndDescription);
	  }

	  @Override
	  protected void initMatch() {
	    setMatchMode(FeatureInputEvent.Match.Disable);
	  }

	  public String resolveMaterial(ParameterContainer param) {
	    // In dynamic mode with a container, returns the current parameter value. In fixed mode it
	    // returns the fixed name, and with no container it returns null.
	    if (param != null && materialName == null) {
	      return param.getParamValue(database.matName()).get();
	    }
	    return materialName;
	  }

	  @Override
	  public void onCreate(ParamRegistry reg, BaseApplMode appl) throws FlException {
	    super.onCreate(reg, appl);
	    if (materialName == null) {
	      // The userdef default is set only in dynamic mode.
	      reg.setDefault2(database.matName(), VariableDB.ApiRes.userdef.name());
	    }
	  }

	  @Override
	  public boolean matchesName(String varName) {
	    return false;
	  }

	  @Override
	  public void onUpdate(ParamRegistry reg, BaseApplMode appl) {
	    if (materialName == null) {
	      // Dynamic mode registers the provider in place of the superclass update; fixed mode runs
	      // only the superclass update.
	      reg.addValidValueProviders2(database.matName(), new MaterialValueProvider(database, getMaterialListName()));
	    } else {
	      super.onUpdate(reg, appl);
	    }
	  }

	  public void setDisplayName(String name) {
		  displayName = name;
	  }

	  public String getDisplayName() {
		  return displayName;
	  }
	  
	  @Override
	  public String getFieldName() {
	    // Fixed-name variables show displayName; dynamic ones keep the superclass name.
	    return (materialName==null) ? super.getFieldName() : displayName;
	  }
	  
	  private static class MaterialValueProvider implements IValidValueProvider {
	    private VariableDataBase varDB;
	    private String materialListParam; // matName enum
	    
	    private MaterialValueProvider(VariableDataBase varDB, String materialListParam) {
	      this.varDB = varDB;
	      this.materialListParam = materialListParam;
	    }

	    @Override
	    public String[] getValidValueDescrs(ParameterContainer p) {
	      // Both getters rebuild the map on each call. The LinkedHashMap keeps insertion order, so
	      // values and descriptions line up index by index.
	      Map<String, String> valuesAndDescrs = collectValues(p);
	      return valuesAndDescrs.values().toArray(
	          new String[valuesAndDescrs.size()]);
	    }

	    @Override
	    public String[] getValidValues(ParameterContainer p) {
	      Map<String, String> valuesAndDescrs = collectValues(p);
	      return valuesAndDescrs.keySet().toArray(
	          new String[valuesAndDescrs.size()]);
	    }

	    /*
	     *  Return a mapping of valid values to value descriptions
	     * which are a table of strings, path to material and display name
	     */
	    private Map<String, String> collectValues(ParameterContainer p) {

	      Map<String, String> valuesAndDescrs = new LinkedHashMap<String, String>();
	      // Containers that are not PhysicsFeature get an empty map, without even userdef.
	      if (p instanceof PhysicsFeature) {
	        PhysicsFeature pf = (PhysicsFeature) p;
	        
	        // userdef always comes first.
	        valuesAndDescrs.put(VariableDB.ApiRes.userdef.name(), VariableDB.ApiRes.userdef
	            .descr());
	        String value = pf.getString(materialListParam);
	         // When the material list parameter holds none, only userdef is offered.
	         if (value.equals(VariableDB.ApiRes.none.name())) {
	        	   return valuesAndDescrs;
	         }

	         for(MaterialModel m : pf.getModel().material(value).materialModel()) {
	            // Keeps only models that have a parameter named by this variable's id. The key is
	            // the model tag and the description is "#" plus its plain display string, so a
	            // repeated tag keeps the later description.
	            if(m.hasParam(varDB.id().toString())) {
	            	String path = m.tag();
	            	String name = "#"+m.getStyledDisplayString().toPlainString();
	            	valuesAndDescrs.put(path,name);
	            }
	         }

	      }
	      return valuesAndDescrs;
	    }

	    @Override
	    public IValidValueProvider clone() {
	      try {
	        // Returns Object.clone's shallow copy, or null if cloning is refused.
	        return (IValidValueProvider) super.clone();
	      } catch (CloneNotSupportedException nse) {
	        return null;
	      }
	    }
	  }	
	}
