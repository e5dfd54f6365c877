/*
 * Defines a coordinate system by a base matrix. initialize adds an out-of-plane index property,
 * but only for geometry types that have out-of-plane indices; it also adds a base-matrix table and
 * an orthonormal flag. buildVariables turns the base into the transform T, and for a 2D geometry
 * it replaces the out-of-plane row with the cross product of the other two. The inverse is T
 * transposed when the system is orthonormal; otherwise it is an inverse built with the detT
 * reference. Coordinates are set only when isLinear is true, which this class never returns.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.OptionList;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringMatrixProperty;
import com.zentaria.util.classes.RowHeader;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Coordinate system defined by a base matrix.
 */
public class CoordsysFeature extends CoordsysBase {

	/**
	 * Constructor.
	 * 
	 * @param tag the tag of the coordinate system.
	 */
	public CoordsysFeature(String tag) {
		super(tag);
	}

	@Override
	public String[] getSettingsPropertyNames() {

		List<String> propNames = new ArrayList<String>();
		// Starting from the base list gives the order COORD, then the optional out-of-plane index,
		// then BASE, then ORTHONORMAL.
		propNames.addAll((Collection) Arrays.asList(super.getSettingsPropertyNames()));

		if (PropertyUtil.hasProperty(this, CoordsysProperty.OUT_OF_PLANE_IND))
			propNames.add(CoordsysProperty.OUT_OF_PLANE_IND.getName());

		propNames.add(CoordsysProperty.BASE.getName());
		propNames.add(CoordsysProperty.ORTHONORMAL.getName());

		return propNames.toArray(new String[0]);
	}

	@Override
	public void initialize(PropFeature propFeature) {
		// super runs first so that coordsys is bound and COORD exists, since addBaseProperty reads
		// COORD and attaches side effects to it. The out-of-plane property must come before the
		// base property because addBaseProperty checks whether it exists.
		super.initialize(propFeature);

		addOutOfPlaneProperty();
		addBaseProperty();
		addOrthonormalProperty();
	}

	private void addOutOfPlaneProperty() {

		SDimType sdimType = SDimType.settingsToType(coordsys.getGeom().getSDim(), coordsys.getGeom()
				.isAxisymmetric());
		int nsdim = sdimType.getNSDim();
		int[] outOfPlaneInd = sdimType.getOutOfPlaneInd();

		// The value joins the indices with commas, e.g. {0,1} becomes "0,1".
		if (outOfPlaneInd.length > 0) {
			StringBuffer vals = new StringBuffer();
			for (int i = 0; i < outOfPlaneInd.length; i++) {
				if (i > 0)
					vals.append(',');
				vals.append(String.valueOf(outOfPlaneInd[i]));
			}
			String propVal = vals.toString();

			OptionList inList;
			// With two dimensions the option is a single index from 0 to 2. Otherwise each option
			// is a pair that leaves one index out.
			if (nsdim == 2)
				inList = new OptionList(new String[] { "0", "1", "2" }, new String[] {
						"#1", "#2", "#3" });
			else
				inList = new OptionList(new String[] { "1,2", "0,2", "0,1" }, new String[] {
						"#1", "#2", "#3" });

			Property prop = PropertyUtil.createProperty(CoordsysProperty.OUT_OF_PLANE_IND, propVal, inList);
			// The label is computed on each request from the geometry's current space dimension.
			prop.annotate().setLabelProvider(new PropAnnotationInfo.LabelProvider() {

				@Override
				public String getLabel() {
					if (coordsys.getGeom().getSDim() == 2)
						return "Out-of-plane_index";
					else
						return "In-plane_index";
				}
			});

			getPropSet().registerProp(prop);
		}

	}

	/**
	 * Create the "Base" property.
	 */
	private void addBaseProperty() {

		SDimType sdimType = SDimType.settingsToType(coordsys.getGeom().getSDim(), coordsys.getGeom()
				.isAxisymmetric());
		int nsdim = sdimType.getNSDim();
		int[] inPlaneInd = sdimType.getInPlaneInd();
		String[] coordNames = sdimType.getDefaultCoordNames();

		// work off the coordinate names, which apply to SDim rather than
		// NSDim
		String[] baseLabels = new String[nsdim + 1];
		// Column 0 stays blank for the coordinate-name column. Columns 1 to nsdim take the default
		// names of the in-plane indices in order, e.g. inPlaneInd {0,2} puts coordNames[0] in
		// column 1 and coordNames[2] in column 2.
		for (int i = 0; i < coordNames.length; i++)
			if (ArrayUtils.contains(inPlaneInd, i))
				baseLabels[ArrayUtils.indexOf(inPlaneInd, i) + 1] = coordNames[i];
		baseLabels[0] = "";

		int[] cw = new int[baseLabels.length];
		Arrays.fill(cw, 60);
		boolean[] rh = new boolean[baseLabels.length];
		Arrays.fill(rh, true);
		// Column 0 holds coordinate labels and is not editable; the base entries in the other
		// columns are editable.
		rh[0] = false;

		PropAnnotationInfo.TableInfo baseAnnot = new PropAnnotationInfo.TableInfo(baseLabels);
		baseAnnot.setColumnWidths(cw).setColumnEditable(rh).setFixedRows()
				.setFixedColumns();
		Property baseProp = PropertyUtil.createProperty(CoordsysProperty.BASE);
		baseProp.annotate().setTable(baseAnnot).setHeading(baseProp.getDescription());
		RowHeader rowAnnot = new RowHeader().setText("");
	
		baseProp.annotate().add(rowAnnot);
		baseProp.annotate().add(new CoordsysNames(coordsys, baseProp));

		// Transposed coordinate labels property.
		String[][] tCoord = StringUtil.transpose((String[][]) PropertyUtil.getProperty(this,
				CoordsysProperty.COORD));
		// Transposing turns the one-row COORD matrix into a column. mapColumns with {0} shows that
		// column as column 0, and the property is transient.
		Property tCoordProp = new StringMatrixProperty("transposedCoord", "transposedCoord", tCoord);
		tCoordProp.annotate().add(new CoordsysNames(coordsys, tCoordProp));
		tCoordProp.annotate().setTransient();
		getPropSet().registerProp(tCoordProp);
		baseAnnot.mapColumns(tCoordProp.getName(), new int[1] );

		// add columns to Base property
		int[] index = new int[baseLabels.length - 1];
		// index is {1..nsdim}, which maps the base values onto every column after the label
		// column.
		for (int i = 0; i < index.length; i++)
			index[i] = i + 1;
		baseAnnot.mapColumns(baseProp.getName(), index);

		// set up standard base side effects
		PropertyUtil.findProperty(this,
				CoordsysProperty.COORD).addSideEffect(
				new CoordsysPropertyAdapter(tCoordProp, this));

		// update the base property when the out-of-plane indices change
		if (PropertyUtil.hasProperty(this,
				CoordsysProperty.OUT_OF_PLANE_IND)) {
			// Attached only when the out-of-plane property exists, so the base table follows
			// changes to the out-of-plane indices.
			PropertyUtil.findProperty(this,
					CoordsysProperty.OUT_OF_PLANE_IND)
					.addSideEffect(
							new OutOfPlaneIndices(coordsys,
									baseProp));
		}

		getPropSet().registerProp(baseProp);
	}

	private void addOrthonormalProperty() {
		Property orthonormProp = PropertyUtil.createProperty(CoordsysProperty.ORTHONORMAL, Boolean.FALSE);
		orthonormProp.annotate().setHeading("Simplifications");
		getPropSet().registerProp(orthonormProp);
	}

	@Override
	protected VariableBundle buildVariables(VariableBundle vars) {

		SymbolicTensor xVector = VariableUtils.newCoordVariable(vars.getTargetDim(), true);

		// The base matrix from the node, framed from the source dimension to the target dimension.
		SymbolicTensor eMatrix = new SymbolicTensor(new AbstractDim[] { vars.getSourceDim(), vars.getTargetDim() }, null, coordsys.base());

		// Replace the out-of-plane column by the cross product of the
		// other two columns.
		if (coordsys.getGeom().getSdim() == 2) {
			// ou is the position of the first out-of-plane coordinate. The matrix is transposed so
			// that rows become columns, column ou is replaced by the cross product of the other
			// two, and then it is transposed back. For example, ou=2 takes the cross product of
			// columns 0 and 1.
			int ou = StringUtil.indexOf(coordsys.coord(), coordsys.outOfPlane()[0]);
			eMatrix = eMatrix.transpose();
			eMatrix.addColumn(ou, VariableUtils.zeroInPlane(eMatrix.column((ou + 1) % 3).cross(eMatrix.column((ou + 2) % 3))));
			eMatrix = eMatrix.transpose();
		}

		// Set transform.
		vars.setTransform(eMatrix);

		// Set coordinates
		if (isLinear())
			vars.setCoordinates(vars.getTransform().multiply(xVector));

		// Check for user set orthonormalisation.
		if (isOrthonormal())
			vars.setInverseTransform(vars.getTransform().transpose());
		else {
			// The inverse uses the detT name reference, which addTVariables defines as det(T) in
			// the same scope.
			SymbolicTensor invEVar = new SymbolicTensor(vars.getScope(), VariableDB.ApiVar.detT.name());
			vars.setInverseTransform(vars.getTransform().inverseWith(invEVar));
		}

		return vars;
	}

	/**
	 * Returns whether the coordinates system coordinate mapping is linear. If
	 * true, then coordinate variables will be defined.
	 */
	public boolean isLinear() {
		// Because this returns false, coordinates are never set here and addVariables skips
		// addGeomVariables.
		return false;
	}

	public boolean isOrthonormal() {
		// Reads the ORTHONORMAL flag, which addOrthonormalProperty creates with the initial value
		// FALSE.
		return coordsys.getBoolean(CoordsysProperty.ORTHONORMAL.getName());
	}

	@Override
	public boolean isRelativeToFrame(FrameType frame) {
		return true;
	}

}
