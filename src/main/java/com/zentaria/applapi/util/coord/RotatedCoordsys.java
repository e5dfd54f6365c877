/*
 * Builds a coordinate system rotated by angles from an ANGLE property. It is rejected in 1D, takes
 * one angle in 2D and three Z-X-Z Euler angles in 3D. In 2D it also offers a choice of
 * out-of-plane axis and direction, and a side effect copies the matching in-plane base vectors
 * into a read-only table. buildVariables substitutes the angles into a symbolic rotation matrix.
 * The matrix is chosen by dimension and, in 2D, by the out-of-plane selector, and its transpose
 * serves as the inverse.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.nativeutil.ExpressionUtil;
import com.zentaria.nativeutil.properties.ArrayProperty;
import com.zentaria.nativeutil.properties.ArraySizeCheck;
import com.zentaria.nativeutil.properties.CompositeCheck;
import com.zentaria.nativeutil.properties.MatrixProperty;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SelectionCheck;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides support for rotated coordinate systems.
 */
public class RotatedCoordsys extends CoordsysBase {

	public RotatedCoordsys(String tag) {
		super(tag);
	}

	/**
	 * Returns the names of the settings properties, including those of the base class.
	 */
	@Override
	public String[] getSettingsPropertyNames() {
		List propNames = new ArrayList();
		propNames.addAll((List)Arrays.asList(super.getSettingsPropertyNames()));
		// The out-of-plane names are listed only when addOutOfPlaneProperties registered them,
		// that is for two-dimensional types.
		if (PropertyUtil.hasProperty(this, CoordsysProperty.OUT_OF_PLANE_IND)) {
			propNames.add(CoordsysProperty.OUT_OF_PLANE_IND.getName());
			propNames.add("inPlaneBaseVectors");
		}
		propNames.add(CoordsysProperty.ANGLE.getName());
		return (String[])propNames.toArray(new String[] {});
	}

	@Override public void initialize(PropFeature coordsys) {
		super.initialize(coordsys);

		// The check runs before any property is added, so a 1D coordinate system gets no angle
		// properties.
		if (this.coordsys.getGeom().getSDim() == 1) {
			throw new FlException("Rotated_systems_not_applicable_in_1D");
		}

		addAngleProperty();
		addOutOfPlaneProperties();
	}

	private void addAngleProperty() {
		String[] lb = new String[] {"Rotation_about_out-of-plane_axis"};
		// A 2D geometry gets one angle about the out-of-plane axis, and 3D gets three Euler
		// angles.
		int sdim = this.coordsys.getGeom().getSdim();
		if (sdim >= 3) {
			// if 3D, we have to to with euler angles.
			lb = new String[] {"#α", "#β", "#γ"};
		}
		// Both checks apply: the array length must match the label count (1 or 3) and each entry
		// must be a plane angle.
		CompositeCheck args = new CompositeCheck();
		args.add(new ArraySizeCheck(lb.length, lb));
		IUnitConverter uc = coordsys.getConverter();
		UnitCheck up = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), uc, coordsys);
		args.add(up);
		Property p = new ArrayProperty(CoordsysProperty.ANGLE.getName(), CoordsysProperty.ANGLE.getDescription(),
					(String[])CoordsysProperty.ANGLE.getDefaultValue(), args);
		if (3 == sdim) {
			p.annotate().setSection("Euler_angles_(Z-X-Z)");
		}
		getPropSet().registerProp(p);
	}

	private void addOutOfPlaneProperties() {
		SDimType t = SDimType.settingsToType(coordsys.getGeom().getSDim(), coordsys.getGeom().isAxisymmetric());
		int nsdim = t.getNSDim();
		// SDimType combines dimension and axisymmetry, and any type whose count is not 2 gets no
		// out-of-plane properties.
		if (2 != nsdim) {
			return;
		}

		int[] oop = t.getOutOfPlaneInd();
		// The default selection is the type's first out-of-plane index, given as a string such as
		// "2".
		String defValSelector = String.valueOf(oop[0]);
		if (2 == nsdim) {
			// Out-of-plane direction choices and their labels.
			List<String> values = new ArrayList();
			List<String> lb = new ArrayList();
			// Values 0 to 2 pick the first, second or third axis pointing out of the screen, and
			// adding 3 gives the same axis into the screen.
			values.add("0");  lb.add("First_out_of_screen");
			values.add("3");  lb.add("First_into_screen");
			values.add("1");  lb.add("Second_out_of_screen");
			values.add("4");  lb.add("Second_into_screen");
			values.add("2");  lb.add("Third_out_of_screen");
			values.add("5");  lb.add("Third_into_screen");
			SelectionCheck aS = new SelectionCheck(
					values.toArray(new String[] {}), lb.toArray(new String[] {}));
			Property p = PropertyUtil.createProperty(CoordsysProperty.OUT_OF_PLANE_IND, defValSelector, aS);
			// Find which in-plane base vectors correspond to the out-of-plane index.
			String[][] defVal = InPlaneVectorsEffect.BASE_VECTORS[oop[0]];
			Property p2 = new MatrixProperty("inPlaneBaseVectors",
					"In_plane_components",
					defVal);
			String[] cb = new String[] {"Component", "x", "y"};
			PropAnnotationInfo.TableInfo pAI = new PropAnnotationInfo.TableInfo(cb);
			pAI.fixedRows().hideRowHeader().setEditable(new boolean[] {
					false, false, false
			});
			p2.annotate().setTable(pAI).setSection("Base_vectors");
			// When the selector changes, InPlaneVectorsEffect rewrites inPlaneBaseVectors to
			// match.
			p.addSideEffect(new InPlaneVectorsEffect(coordsys) );
			getPropSet().registerProp(p2);

			getPropSet().registerProp(p);
		}
	}

	/**
	 * Returns the value variable of this coordinate system.
	 */
	@Override
	protected VariableBundle buildVariables(VariableBundle vb) {

		// The angle placeholders are replaced by the angle values below.
		String[] angleVar = new String[] {"$alpha", "$beta", "$gamma"};
		// Angles not supplied stay "0"; in 2D only $alpha gets a value, so $beta and $gamma become
		// 0.
		String[] angleValue = new String[3];
		Arrays.fill(angleValue, "0");
		String[] angles = coordsys.angle();
		for (int i = 0; i < angles.length; i++) {
			angleValue[i] = angles[i];
		}
		String[][] cosAngleMatrix = null;

		// In 3D the three angles are substituted into the Z-X-Z Euler rotation matrix.
		if (coordsys.getGeom().getSDim() == 3) {
			cosAngleMatrix = new String[][] {
				{
					"cos($alpha)*cos($gamma)-sin($alpha)*cos($beta)*sin($gamma)",
					"sin($alpha)*cos($gamma)+cos($alpha)*cos($beta)*sin($gamma)",
					"sin($beta)*sin($gamma)"
				},
				{	"-cos($alpha)*sin($gamma)-sin($alpha)*cos($beta)*cos($gamma)",
					"-sin($alpha)*sin($gamma)+cos($alpha)*cos($beta)*cos($gamma)",
					"sin($beta)*cos($gamma)"
				},
				{	"sin($beta)*sin($alpha)",
					"-sin($beta)*cos($alpha)",
					"cos($beta)"
				}};
		} else if (coordsys.getGeom().getSDim() == 2) {
			cosAngleMatrix = new String[3][3];
			String cos = "cos($alpha)";
			String sin = "sin($alpha)";
			String msin = "-sin($alpha)";
			String mcos = "-cos($alpha)";
			// In 2D the matrix depends on the out-of-plane selector. For "2", the third axis out
			// of the screen, it is the plain rotation about the third axis with row (0,0,1). The
			// into-screen variants 3 to 5 flip signs so the out-of-plane entry becomes -1.
			switch (Integer.parseInt(coordsys.getString(CoordsysProperty.OUT_OF_PLANE_IND.getName()))) {
				case 0:
					cosAngleMatrix = new String[][] {
							{"0", "0", "1"},
							{cos, sin, "0"},
							{msin, cos, "0"}
					};
					break;
				case 3:
					cosAngleMatrix = new String[][] {
							{"0", "0", "-1"},
							{cos, msin, "0"},
							{msin, mcos, "0"}
					};
					break;
				case 1:
					cosAngleMatrix = new String[][] {
							{cos, sin, "0"},
							{"0", "0", "1"},
							{sin, mcos, "0"}
					};
					break;
				case 4:
					cosAngleMatrix = new String[][] {
							{cos, msin, "0"},
							{"0", "0", "-1"},
							{sin, cos, "0"}
					};
					break;
				case 2:
					cosAngleMatrix = new String[][] {
							{cos, sin, "0"},
							{msin, cos, "0"},
							{"0", "0", "1"}
					};
					break;
				case 5:
					cosAngleMatrix = new String[][] {
							{cos, msin, "0"},
							{msin, mcos, "0"},
							{"0", "0", "-1"}
					};
					break;
			}
		} else {
			// internal error
			throw new RuntimeException("Internal error, illegal sdim found.");
		}

		// Each entry has its $alpha, $beta and $gamma placeholders replaced in that order. With an
		// angle of "0", "cos($alpha)" becomes "cos(0)" before simplification.
		for (int i = 0; i < cosAngleMatrix.length; i++) {
			for (int j = 0; j < cosAngleMatrix[i].length; j++) {
				for (int k = 0; k < angleVar.length; k++) {
					cosAngleMatrix[i][j] = cosAngleMatrix[i][j].replace(angleVar[k], angleValue[k]);
				}
				cosAngleMatrix[i][j] = ExpressionUtil.simplify(cosAngleMatrix[i][j]);
			}
		}

		vb.setTransform(new SymbolicTensor(
				new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, cosAngleMatrix));

		// Using the transpose as the inverse holds because a rotation matrix is orthogonal, which
		// also matches isOrthonormal returning true.
		vb.setInverseTransform(vb.getTransform().transpose());
		return vb;
	}

	public boolean isLinear() {
		return true;
	}

	public boolean isOrthonormal() {
		return true;
	}

	@Override public boolean isRelativeToFrame(FrameType name) {
		// Every rotated coordinate system reports itself relative to whatever frame is asked
		// about.
		return true;
	}

	/**
	 * Side effect that sets the in-plane base vectors matching the selected
	 * out-of-plane index.
	 */
	private static class InPlaneVectorsEffect implements SideEffect {

		/**
		 * Indexed by the out-of-plane selector value 0 to 5. Each entry gives two in-plane axes
		 * with their x and y components. Index 2 gives First (1,0) and Second (0,1), and index 5
		 * gives First (1,0) and Second (0,-1).
		 */
		static final String[][][] BASE_VECTORS = {
			{{"Second", "1", "0"}, {"Third", "0", "1"}},
			{{"Third", "0", "-1"}, {"First", "1", "0"}},
			{{"First", "1", "0"}, {"Second", "0", "1"}},
			{{"Second", "1", "0"}, {"Third", "0", "-1"}},
			{{"Third", "0", "1"}, {"First", "1", "0"}},
			{{"First", "1", "0"}, {"Second", "0", "-1"}}};
		private Coordsys coordsys;

		public InPlaneVectorsEffect(Coordsys coordsys) {
			this.coordsys = coordsys;
		}

		public void activate(Property prop) {
			String outOfPlaneIndex = prop.getString();
			int index = Integer.parseInt(outOfPlaneIndex);
			// Indices outside 0 to 5 leave the table unchanged, and a non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			if (index >= 0 && index < BASE_VECTORS.length) {
				this.coordsys.set("inPlaneBaseVectors", BASE_VECTORS[index]);
			}
		}
	}
}
