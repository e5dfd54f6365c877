/*
 * Adapts one coordinate-system resource to the table-annotation callbacks. Values come from the
 * coordinate system's string array stored under the resource's name, the description comes from
 * the resource, and table indices are transposed.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.model.coord.ICoordsysResource;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

/**
 * Defines the table annotations as visible in a coordinate system
 *
 */
public class CoordsysAnnotationInfo implements PropAnnotationInfo.TableValues, PropAnnotationInfo.IndexOrder {
	
	private Coordsys coordsys;
	private ICoordsysResource resource;
	
	CoordsysAnnotationInfo(Coordsys coordsys, ICoordsysResource resource){
		this.coordsys = coordsys;
		this.resource = resource;
	}

	public String[] getDefaultValue() {
		return null;
	}

	/**
	 * Wraps the stored array as a single row, so n components become a table with one row of n
	 * cells.
	 */
	public String[][] getValues() {
		return new String[][] {coordsys.getStringArray(resource.getName())};	
	}

	public String getDescription() {	
		return resource.getDescription();
	}
	
	/**
	 * Swaps the two indices, for example (0, 2) becomes {2, 0}.
	 */
	public int[] transposeIndex(int i, int j){
		return new int[]{j, i};
	}	
}
