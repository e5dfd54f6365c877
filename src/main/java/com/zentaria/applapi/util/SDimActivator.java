package com.zentaria.applapi.util;

import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.util.methods.ArrayUtils;

import java.util.Vector;

/**
 * Special activator that takes a set of edims and dim types that control
 * the activation of features
 * It is an AND activator that can be wrapped over an additional constraint
 * @see ParamActivator
 * 
 */
public class SDimActivator extends ParamActivator
{
  private SDimType[] dimTypes;
  private int[] edims;
  /**
   * Create a ParamActivator based on a shared dimension type and edims
   * @param types
   * @param edims
   */
	public SDimActivator(SDimType[] types, int[] edims)
	{
	  // The parameter name and values are empty, so activation depends only on dimensions and
	  // added constraints.
	  super("",new String[0]);
	  this.dimTypes=types;
	  this.edims=edims;
	}

	@Override
  public boolean fulfilled(Physics physics, PhysicsFeature feature, int match) {
    
	  int edim = feature.getEdim();
	  
	  // The current space type is derived from the geometry dimension and the axisymmetry flag.
	  SDimType sdimType = SDimType.settingsToType(physics.getGeom().getSdim(), physics.getGeom().isAxisymmetric());

	  // The feature's entity level and the space type must both be listed, and every added
	  // constraint must hold.
	  if (ArrayUtils.contains(edims, edim)) {
	      for (SDimType dimType : dimTypes) {
	        if (dimType.equals(sdimType)) {
    	        for (ParamActivator pa : this.getAddConstraints()) {
    	            //Additional constraint on sdim as well
    	            if (!pa.fulfilled(physics, feature, match)) {
    	              return false;
    	            }
    	          }
    	          return true;
	        }
	      }
	  }
    return false;
	}
	
	@Override
	public boolean fulfilled(Physics physics, PhysicsProp prop, int match){
	  // Properties have no entity level, so the maximum space dimension is checked against edims.
	  int sdim = physics.getApp().getSDimMax();
	  
	  SDimType sdimType = SDimType.settingsToType(physics.getGeom().getSdim(), physics.getGeom().isAxisymmetric());

	  {
      for (SDimType dimType : dimTypes) {
        if (dimType.equals(sdimType) && ArrayUtils.contains(edims, sdim)) {
          for (ParamActivator pa : this.getAddConstraints()) {
              //Additional constraint on sdim as well
              if (!pa.fulfilled(physics, prop, match)) {
                return false;
              }
            }
            return true;
        }
    }
    return false;
  }
  }
	@Override
	 public ParamActivator copy() {
        // The copy shares the dimTypes and edims arrays but gets its own copies of the added
        // constraints.
        SDimActivator newPA = new SDimActivator(
            dimTypes, edims);
        Vector<ParamActivator> adds = new Vector<ParamActivator>();
        for (ParamActivator pa : this.getAddConstraints()) {
            adds.add(pa.copy());
        }
        newPA.addConstraints(adds.toArray(new ParamActivator[] {}));
        return newPA;
    }

}
