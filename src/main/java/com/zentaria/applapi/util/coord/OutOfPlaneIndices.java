/*
 * Reacts to a new out-of-plane index setting by permuting either the coordinate system's map
 * entries or its base rows, whichever the constructor's property names. The constructor caches the
 * previously saved indices from the operation. activate parses the new comma-separated indices and
 * resolves them to coordinate names. In 2D it rotates cyclically so the entry at the old
 * out-of-plane index lands at the new one; in 1D it swaps the old and new in-plane positions.
 * Afterwards the cache is refreshed from the coordinate system's current out-of-plane names. A 3D
 * geometry, or an index count other than 3 minus the space dimension, throws FlException.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.PropActivator;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayMethods;
import com.zentaria.util.methods.ArrayUtil;

/**
 * Updates the map or base of a coordinate system when its out of plane indices change
 *
 */
public class OutOfPlaneIndices implements PropActivator{
	private Coordsys coordsys;
	private Property property;
	private int[] outOfPlaneIndices;
	

	/**
	 * The saved setting is parsed from a comma-separated string, for example "2" gives {2}.
	 */
	public OutOfPlaneIndices(Coordsys coordsys, Property property) {
		this.coordsys = coordsys;
		this.property = property;
		String savedOutOfPlaneIndices = PropertyUtil.getProperty(coordsys.getOperation(), CoordsysProperty.OUT_OF_PLANE_IND);
		outOfPlaneIndices = ParseUtil.toIntArray(savedOutOfPlaneIndices.split(","));
	}


	/**
	 * The parameter carries the new index string, while the field of the same name decides whether
	 * map or base is permuted. An index outside coord throws ArrayIndexOutOfBoundsException.
	 */
	public void activate(Property property) {
	    int sdim = coordsys.getGeom().getSDim();
	    String[] coord = coordsys.coord();
	    String[] propertyIn = property.getString().split(",");
	    String[] coordsIn = new String[propertyIn.length];
	    for(int i=0; i<propertyIn.length; i++){
	          int index = Integer.parseInt(propertyIn[i]);
	          coordsIn[i] = coord[index];
	    }
	    if (coordsIn.length == 3-sdim && sdim == 2) {
	        // coordsIn[0] was taken from coord, so diff is the new out-of-plane index; for
	        // example, input "0" gives diff 0.
	        int diff = ArrayUtil.indexOf(coord, coordsIn[0]);
	        if (diff < 0){
	          throw new FlException("Invalid_coordinate");
	        }
	        if (this.property.getName().equals(CoordsysProperty.MAP.getName())){	
		          String[] map = coordsys.map();
		          String[] mapCopy = ArrayUtil.copy(map);
		          // Moves the entry at the old out-of-plane index to diff; for example, old 2 and
		          // new 0 turn {a,b,c} into {c,a,b}.
		          String[] swapedMap = rotateElements(mapCopy, outOfPlaneIndices[0], diff);
		          coordsys.map(swapedMap);
	        }else if (this.property.getName().equals(CoordsysProperty.BASE.getName())){
		          String[][] base = coordsys.base();
		          String[][] baseInt = ArrayUtil.copyMatrix(base);
		          String[][] swapedBaseInt = rotateRows(baseInt, outOfPlaneIndices[0], diff);
		          // Row k of the permuted matrix is written back under coordinate name coord[k],
		          // so the row order must match coord.
		          for (int k=0; k<coord.length; k++){
			          coordsys.base(coord[k], swapedBaseInt[k]);
		          }
	        }
	        // The cache is rebuilt from what the coordinate system now reports, so the next
	        // activation starts from the stored state.
	        String[] ofpIn = coordsys.outOfPlane();
	        outOfPlaneIndices = new int[ofpIn.length];
	        for (int i=0; i<outOfPlaneIndices.length; i++){
	          outOfPlaneIndices[i] = ArrayMethods.indexOf(coord, ofpIn[i]);
	        }
	      }else if (coordsIn.length == 3-sdim && sdim == 1) {
	        String coordOut = null;
	        // In 1D two names are out of plane, and the first coordinate not among them is the new
	        // in-plane one.
	        for (String c : coord) {
	          if (!ArrayMethods.contains(coordsIn, c)) {
	            coordOut = c;
	            break;
	          }
	        }
	        int out = ArrayMethods.indexOf(coord, coordOut);
	        // With two distinct indices taken from 0..2, 3 minus their sum is the remaining index,
	        // i.e. the old in-plane position; for example, {1,2} gives 3-3=0.
	        int addedVar = 3 - ArrayMethods.sum(outOfPlaneIndices);
	        if (this.property.getName().equals(CoordsysProperty.MAP.getName())){
	          String[] map = coordsys.map();
	          String[] mapCopy = ArrayUtil.copy(map);
	          String[] swapedMap = swapElements(mapCopy, out, addedVar);
	          coordsys.map(swapedMap);
	        }else if (this.property.getName().equals(CoordsysProperty.BASE.getName())){
	          String[][] base = coordsys.base();
	          String[][] baseInt = ArrayUtil.copyMatrix(base);
	          String[][] swapedBaseInt = swapRows(baseInt, out, addedVar);
	          for (int k=0; k<coord.length; k++){
	            coordsys.base(coord[k], swapedBaseInt[k]);
	          }
	        }
	        String[] ofpIn = coordsys.outOfPlane();
	        outOfPlaneIndices = new int[ofpIn.length];
	        for (int i=0; i<outOfPlaneIndices.length; i++){
	          outOfPlaneIndices[i] = ArrayMethods.indexOf(coord, ofpIn[i]);
	        }
	      }else if (sdim == 3){
	        throw new FlException("Cannot_set_out-of-plane_in_3D");
	      }else{
	        throw new FlException("Wrong_number_of_out-of-plane_indicies");
	      } 
		
	}
	/**
	 * Swaps in place and returns the same array; equal indices leave it unchanged.
	 */
	private String[][] swapRows(String[][] base, int out, int addedVar){
		if (out == addedVar)
			return base;
	    String[] temp = base[out];
	    base[out] = base[addedVar];
	    base[addedVar] = temp;
	    return base;
	}
	private String[] swapElements(String[] map, int out, int addedVar){
		if (out == addedVar)
			return map;
	    String temp = map[out];
	    map[out] = map[addedVar];
	    map[addedVar] = temp;
	    return map;
	}
	/**
	 * Rotates a 3x3 matrix's rows in place, so the row at out1 ends at out2. A forward rotation
	 * shifts every row up by one; otherwise every row shifts down by one.
	 */
	private String[][] rotateRows(String[][] baseInt, int out1, int out2) {
	    if (out1 == out2)
	      return baseInt;
	    if (baseInt.length == 3 && baseInt[0].length == 3){
	      String[] temp;
	      if (isForwardRotation(out1,out2)){
	        temp = baseInt[0];
	        baseInt[0] = baseInt[1];
	        baseInt[1] = baseInt[2];
	        baseInt[2] = temp;
	      }else{
	        temp = baseInt[2];
	        baseInt[2] = baseInt[1];
	        baseInt[1] = baseInt[0];
	        baseInt[0] = temp;
	      }
	    }else{
	      throw new RuntimeException("Wrong dimension on String matrix. Expects size 3x3 (not "+baseInt.length+"x"+baseInt[0].length+")");
	    }
	    return baseInt;
    }
	/**
	 * Same rotation applied to a length-3 array, for example out1=0 and out2=1 turn {a,b,c} into
	 * {c,a,b}.
	 */
	private String[] rotateElements(String[] map, int out1, int out2) {
	    if (out1 == out2)
	      return map;
	    if (map.length == 3){
	      String temp;
	      if (isForwardRotation(out1,out2)){
	        temp = map[0];
	        map[0] = map[1];
	        map[1] = map[2];
	        map[2] = temp;
	      }else{
	        temp = map[2];
	        map[2] = map[1];
	        map[1] = map[0];
	        map[0] = temp;
	      }
	    }else{
	      throw new RuntimeException("Wrong dimension on String array. Expects length 3 (not "+map.length+")");
	    }
	    return map;
	}
	
    /**
     * Forward means out2 equals out1 minus one modulo 3: (0,2), (1,0) and (2,1). Any other out2
     * gives false, and an out1 outside 0..2 throws.
     */
    private boolean isForwardRotation(int out1, int out2) {
      if (out1 == 0){
        if (out2 == 2)
          return true;
        return false;
      }else if (out1 == 1){
        if (out2 == 0)
          return true;
        return false;
      }else if (out1 == 2){
        if (out2 == 1)
          return true;
        return false;
      }
      throw new RuntimeException("Invalid index permutation");
    }
}
