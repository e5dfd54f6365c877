/*
 * Builds a coordinate system whose coordinates are user-given expressions, one per axis, held in a
 * MAP array property. initialize first runs the base setup and then registers the frame-type, map
 * and orthonormal properties. The map is shown as a two-column table whose first column comes from
 * a hidden transposed copy of the COORD default value. buildVariables turns the MAP expressions
 * into coordinate variables and derives the inverse transform from their axis derivatives. The
 * forward transform is then the symbolic inverse of that matrix.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.util.coord.CoordsysAnnotations.AnnotationTable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.properties.FrameCheck;
import com.zentaria.nativeutil.properties.ArrayProperty;
import com.zentaria.nativeutil.properties.MatrixProperty;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides support for mapped coordinate systems.
 */
public class MappedCoordsys extends CoordsysBase {

	/**
	 * Creates a MappedCoordSys object with the specified tag.
	 */
	public MappedCoordsys(String tag) {
		super(tag);
	}

	/**
	 * Returns the names of the settings properties, including those of the base class.
	 */
	@Override
	public String[] getSettingsPropertyNames() {
		// FRAME_TYPE is inserted at index 0 so it leads the list; MAP and ORTHONORMAL are appended
		// after the base names.
		List propNames = new ArrayList();
		propNames.addAll((List)Arrays.asList(super.getSettingsPropertyNames()));
		propNames.add(0, CoordsysProperty.FRAME_TYPE.getName());
		propNames.add(CoordsysProperty.MAP.getName());
		propNames.add(CoordsysProperty.ORTHONORMAL.getName());
		return (String[])propNames.toArray(new String[] {});
	}

	/**
	 * Initializes properties for a coordinate system of this class.
	 */
	@Override public void initialize(PropFeature coordsys) {
		// addMapProperty looks up the COORD property through PropertyUtil.findProperty, so the
		// base setup runs before the properties below are added.
		super.initialize(coordsys);
		addFrameTypeProperty();
		addMapProperty();
		addOrthonormalProperty();
	}

	/**
	 * Registers FRAME_TYPE as a reference property checked by a FrameCheck on this coordinate
	 * system; isRelativeToFrame compares its string value with a frame name.
	 */
	protected void addFrameTypeProperty() {
		// Form frame type selector.
		Property p = PropertyUtil.createReferenceProperty(CoordsysProperty.FRAME_TYPE, new FrameCheck(coordsys));
		getPropSet().registerProp(p);
	}

	/**
	 * Adds the map property and its transposed table property.
	 */
	protected void addMapProperty() {
		// Column 0 shows coordinate names and is 40 wide and read-only; column 1 holds the
		// editable expressions and is 100 wide.
		String[] colValues = new String[] {"Coordinate", "Expression_X"};
		int[] colWidths = new int[colValues.length];
		Arrays.fill(colWidths, 100);
		colWidths[0] = 40;
		boolean[] colEdits = new boolean[colValues.length];
		Arrays.fill(colEdits, true);
		colEdits[0] = false;
		// Default expressions depend on the geometry, for example {"r", "phi", "z"} for an
		// axisymmetric 2D geometry.
		String[] defaultValue = defaultMapNames();
		IUnitConverter uc = coordsys.getConverter();
		// Map expressions are checked against the length dimension using the coordinate system's
		// unit converter.
		UnitCheck up = new UnitCheck(
				PhysicalQuantityID.LENGTH.dimension(), uc, coordsys);
		Property p = new ArrayProperty(CoordsysProperty.MAP.getName(), CoordsysProperty.MAP.getDescription(),defaultValue, up);
		// Annotate!
		PropAnnotationInfo.TableInfo pAI = new PropAnnotationInfo.TableInfo(colValues).setColumnWidths(colWidths).setEditable(colEdits);
		pAI.fixedRows().hideRowHeader();
		AnnotationTable at = new AnnotationTable(uc);
		// Only column 1, the expressions, carries a length annotation; the coordinate-name column
		// has none.
		at.setAnnotation(1, new AnnotationTable.IndexGroup(PhysicalQuantityID.LENGTH.dimension()));
		pAI.setAnnotations(new CoordsysAnnotations(
				pAI.getColumnNames(), at));
		p.annotate().setTable(pAI).setTableView();

		// COORD's default value is stored column-wise, so it is transposed to get one row per
		// coordinate for the table's first column.
		String[][] coordStrings = StringUtil.transpose((String[][])CoordsysProperty.COORD.getDefaultValue());
		Property transposedProp = new MatrixProperty(
				"transposedCoord", "transposedCoord",
				coordStrings);
		transposedProp.annotate().setHidden();
		getPropSet().registerProp(transposedProp);
		// Henceforth the pai refers to the transposed tab table
		pAI.linkColumns(transposedProp.getName(), new int[1]);
		// It is the coordinates commencing from index 1
		int[] oneless = new int[colValues.length-1];
		// Fills the table indices that follow column 0; with the two columns here this yields {1}.
		for (int i = 0; i < oneless.length; i++) {
			oneless[i] = i+1;
		}
		// The MAP values appear in column 1, and column 0 is linked to the transposed property
		// just above.
		pAI.linkColumns(p.getName(), oneless);
		CoordsysPropertyAdapter cpa = new CoordsysPropertyAdapter(transposedProp, this);
		// The adapter, built around the hidden transposed property, becomes a side effect of the
		// COORD property.
		PropertyUtil.findProperty(this, CoordsysProperty.COORD).addSideEffect(cpa);

		// The transposed property is registered before MAP, which is registered last.
		getPropSet().registerProp(p);
	}

	private void addOrthonormalProperty() {
		Property p = PropertyUtil.createProperty(CoordsysProperty.ORTHONORMAL);
		p.annotate().setSection("Simplifications");
		getPropSet().registerProp(p);
	}

	/*
	 * Returns default names for map variables.
	 */
	private String[] defaultMapNames() {
		// 1D and 2D geometries get x, y, z and their axisymmetric forms get r, phi, z; any other
		// type, such as 3D, falls back to MAP's default value.
		GeomSequence gs = coordsys.getGeom();
		SDimType t = SDimType.settingsToType(gs.getSdim(), gs.isAxisymmetric());
		switch (t) {
			case ONED:
				return new String[] {"x", "y", "z"};
			case TWOD:
				return new String[] {"x", "y", "z"};
			case AXI1D: return new String[] {"r", "phi", "z"};
			case AXI2D: return new String[] {"r", "phi", "z"};
			default:
				return (String[])CoordsysProperty.MAP.getDefaultValue();
		}
	}

	/**
	 * Returns the transformation matrix variable for the given
	 * <code>AbstractDim</code> object, with the out-of-plane rows and columns
	 * taken from the identity matrix.
	 */
	@Override public SymbolicTensor toLocalVariable(AbstractDim sDim) {
		// Builds a 3x3 symbolic matrix named T; in fewer than three space dimensions each
		// out-of-plane row and column is replaced from the identity matrix.
		SymbolicTensor idMatrix
             = VariableUtils.identityMatrix(3, new AbstractDim[] {sDim});
        NamedFieldBuilder scope
                = VariableUtils.scopeForCoordSys(null, coordsys);
        SymbolicTensor result = new SymbolicTensor(
                new NDimCoordsys(3), scope,
                VariableDB.ApiVar.T.name(), SymbolicTensor.MATRIX_DIMS);
        // For a 2D geometry whose out-of-plane index is 2, row 2 and column 2 of T are taken from
        // row 2 and column 2 of the identity after zeroInPlane.
        if (sDim.getType().getNSDim() < 3) {
	           int[] oop = sDim.getType().getOutOfPlaneInd();
	           for (int j = 0; j < oop.length; j++) {
	               SymbolicTensor col = VariableUtils.zeroInPlane(idMatrix.row(oop[j]).transpose());
	        	   result = result.addRow(oop[j], col.transpose());
	        	   col = VariableUtils.zeroInPlane(idMatrix.column(oop[j]));
	        	   result = result.addColumn(oop[j], col);
	           }
    	}
        // Unlike toGlobalVariable, the returned tensor has flag 0 set.
        result.setFlag(0, true);
		return result;
	}

	/**
	 * Returns the inverse transformation matrix variable for the given
	 * <code>AbstractDim</code> object, with the out-of-plane rows and columns
	 * taken from the identity matrix.
	 */
	@Override public SymbolicTensor toGlobalVariable(AbstractDim sDim) {
	    // Same construction as toLocalVariable, but the symbol is invT and no flag is set.
	    SymbolicTensor idMatrix = VariableUtils.identityMatrix(3, new AbstractDim[] {sDim});
	    NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null, coordsys);
	    SymbolicTensor result = new SymbolicTensor(
	            new NDimCoordsys(3), scope,
	            VariableDB.ApiVar.invT.name(), SymbolicTensor.MATRIX_DIMS);
	    if (sDim.getType().getNSDim() < 3) {
		           int[] oop = sDim.getType().getOutOfPlaneInd();
		           for (int j = 0; j < oop.length; j++) {
		               SymbolicTensor col = VariableUtils.zeroInPlane(idMatrix.row(oop[j]).transpose());
		        	  result = result.addRow(oop[j], col.transpose());
		        	   col = VariableUtils.zeroInPlane(idMatrix.column(oop[j]));
		        	   result = result.addColumn(oop[j], col);
		           }
		      }
		return result;
	}

	/**
	 * Returns the value variable of this coordinate system.
	 */
	@Override
	protected VariableBundle buildVariables(VariableBundle vb) {
        // The coordinates are the MAP expressions over the source dimension.
        vb.setCoordinates(new SymbolicTensor(vb.getSourceDim(), null, coordsys.map()));
		// The inverse transform is the transposed derivative of the source coordinates along the
		// target axes.
		vb.setInverseTransform(VariableUtils.newCoordVariable(vb.getSourceDim(), true).axisDerivative(vb.getTargetDim(), false).transpose());
        // The out-of-plane parts must be filled in before the next step inverts the matrix.
        VariableUtils.expandOutOfPlane(vb.getInverseTransform());

        SymbolicTensor detInvT = new SymbolicTensor(vb.getScope(),
                VariableDB.ApiVar.detInvT.name());
        // Inverting with the detInvT symbol keeps the determinant as a named variable instead of
        // expanding it.
        vb.setTransform(vb.getInverseTransform().inverseWith(detInvT));

		return vb;
	}

    @Override
	protected Selection createSelection() {
		// Selects every entity of this coordinate system's geometry at that geometry's space
		// dimension.
		return new SimpleSelection(coordsys.getModel(),
					coordsys.geom(), coordsys.getModel().geom(coordsys.geom()).getSDim()).all();
	}

	public boolean isLinear() {
		return false;
	}

	public boolean isOrthonormal() {
		return coordsys.getBoolean(CoordsysProperty.ORTHONORMAL.getName());
	}

	@Override public boolean isRelativeToFrame(FrameType name) {
		// A coordinate system with no properties yet, as before initialize, has no FRAME_TYPE
		// value to read, so it counts as not relative to any frame.
		if (coordsys.getProperties().size() > 0) {
			return coordsys.getString(CoordsysProperty.FRAME_TYPE.getName())
					.equals(name.name());
		} else {
			return false;
		}
	}
}
