/*
 * Maps the stored coordinate-name strings of a property onto the in-plane coordinates of a
 * coordinate system, skipping rows whose indices appear in the comma-separated out-of-plane index
 * property. The matrix and array getters compact the stored names down to the geometry's dimension
 * count. toFullIndices goes the other way, expanding compact row and column indices back to
 * positions in the full stored layout.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.methods.ArrayUtils;

public class CoordsysNames implements PropAnnotationInfo.CoordNameProvider {

	private Coordsys coordsys;
	private Property property;

	public CoordsysNames(Coordsys coordsys, Property property) {
		this.coordsys = coordsys;
		this.property = property;
	}

	public String[][] getCoordNamesMatrix() {
		SDimType type = SDimType.settingsToType(this.coordsys.getGeom().getSdim(), this.coordsys.getGeom().isAxisymmetric());
		int sdim = type.getNSDim();
		int[] outOfPlaneInd = new int[0];
		if (this.coordsys.hasProperty(CoordsysProperty.OUT_OF_PLANE_IND.getName())) {
			outOfPlaneInd = ParseUtil.toIntArray(this.coordsys.getString(CoordsysProperty.OUT_OF_PLANE_IND.getName()).split(","));
		}

		int cols = 1;
		String[][] sm = this.property.getStringMatrix();
		// A single-column name matrix gives one name per coordinate; otherwise each row takes one
		// column per in-plane coordinate of the dimension type, read from column
		// getInPlaneInd()[j].
		if (sm[0].length > 1) {
			cols = type.getNSDim();
		}

		String[][] names = new String[sdim][cols];
		int[] indices = new int[sdim];
		// Example: with sdim 2 and out-of-plane indices {1}, c skips 1, giving indices {0, 2}, so
		// rows 0 and 2 of the stored names are used.
		int c = 0;
		for (int i = 0; i < sdim; i++) {
			while (ArrayUtils.contains(outOfPlaneInd, c))
				c++;
			indices[i] = c;
			c++;
		}

		for (int i = 0; i < sdim; i++) {
			for (int j = 0; j < cols; j++) {
				int k = 0;
				if (cols > 1)
					k = type.getInPlaneInd()[j];
				names[i][j] = sm[indices[i]][k];
			}
		}

		return names;
	}

	public String[] getCoordNames() {
		int sdim = this.coordsys.getGeom().getSdim();
		int[] outOfPlaneInd = new int[0];
		if (this.coordsys.hasProperty(CoordsysProperty.OUT_OF_PLANE_IND.getName())) {
			outOfPlaneInd = ParseUtil.toIntArray(this.coordsys.getString(CoordsysProperty.OUT_OF_PLANE_IND.getName()).split(","));
		}
		String[] sm = this.property.getStringArray();

		String[] names = new String[sdim];
		int[] indices = new int[sdim];
		int c = 0;
		for (int i = 0; i < sdim; i++) {
			while (ArrayUtils.contains(outOfPlaneInd, c))
				c++;
			indices[i] = c;
			c++;
		}

		for (int i = 0; i < sdim; i++) {
			names[i] = sm[indices[i]];
		}

		return names;
	}

	public int[] toFullIndices(int row, int column) {
		SDimType type = SDimType.settingsToType(this.coordsys.getGeom().getSdim(), this.coordsys.getGeom().isAxisymmetric());
		int[] outOfPlaneInds = new int[0];
		if (this.coordsys.hasProperty(CoordsysProperty.OUT_OF_PLANE_IND.getName())) {
			outOfPlaneInds = ParseUtil.toIntArray(this.coordsys.getString(CoordsysProperty.OUT_OF_PLANE_IND.getName()).split(","));
		}

		// Each out-of-plane index at or below the current row shifts it up by one, applied in
		// stored order; e.g. row 1 with indices {1} becomes 2.
		for (int i = 0; i < outOfPlaneInds.length; i++) {
			if (row >= outOfPlaneInds[i]) {
				row++;
			}
		}
		// Columns shift the same way but by the dimension type's own out-of-plane indices, not by
		// the coordsys property.
		for (int i = 0; i < type.getOutOfPlaneInd().length; i++) {
			if (column >= type.getOutOfPlaneInd()[i]) {
				column++;
			}
		}
		return new int[] { row, column };
	}
}
