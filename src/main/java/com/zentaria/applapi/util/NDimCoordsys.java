/*
 * Describes an N-dimensional coordinate system whose coordinates are named by one-based index. For
 * ten or more dimensions, single digits get a leading zero, so 12 gives "01" through "09", then
 * "10", "11", "12". A dimension of 0 gives an empty array. A negative dimension makes the array
 * allocation throw NegativeArraySizeException.
 */
package com.zentaria.applapi.util;

import com.zentaria.model.applapi.SDimType;

public class NDimCoordsys extends AbstractDim {

	private int dimension;

	private String[] coordNames;

	public NDimCoordsys(int dimension) {
		this.dimension = dimension;
		coordNames = new String[dimension];
		if (dimension < 10) {
			for (int i = 0; i < dimension; i++) {
				coordNames[i] = String.valueOf(i + 1);
			}
		} else {
			// With ten or more coordinates, single-digit names get a leading zero.
			for (int i = 0; i < 9; i++) {
				coordNames[i] = "0" + String.valueOf(i + 1);
			}
			for (int i = 9; i < dimension; i++) {
				coordNames[i] = String.valueOf(i + 1);
			}
		}
	}

	public String[] getCoordNames() {
		// Returns the internal array itself, so caller edits change this system's names.
		return coordNames;
	}

	public SDimType getType() {
		return SDimType.ND;
	}

	@Override
	public String getCoordsysTag() {
		return "#NDim";
	}

	@Override
	public String toString() {
		return dimension + "-dimensional NDim system";
	}

	@Override
	public String getTypeName() {
		return "nd." + dimension;
	}

	public boolean isInvalid() {
		return false;
	}

}
