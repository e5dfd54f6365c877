/*
 * Spherical coordinate system feature. It adds frame-type, origin, axis and radial-base-vector
 * properties to the base settings, then builds symbolic expressions mapping positions to (r,
 * theta, phi) together with an orthonormal transform. The properties registered in initialize hold
 * the values that buildVariables later reads by name from the coordinate system. addGeomVariables
 * exposes each resulting coordinate as a variable, with length units for r and plane-angle units
 * for the two angles.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.GeomMeshVariables;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.properties.FrameCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.QuantityArrayProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorCheck;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spherical coordinate system defined by an origin, an axis and a radial base vector.
 */
public class SphericalCoordsysFeature extends CoordsysBase{

	public SphericalCoordsysFeature(String uid) {
		super(uid);
	}
	
    @Override
    public String[] getSettingsPropertyNames() {
        // The frame type is inserted at index 0, and origin, axis and radial base vector follow
        // the inherited names.
        List<String> propNames = new ArrayList<String>();
        propNames.addAll(Arrays.asList(super.getSettingsPropertyNames()));
        propNames.add(0,CoordsysProperty.FRAME_TYPE.getName());
        propNames.add(CoordsysProperty.ORIGIN.getName());
        propNames.add(CoordsysProperty.AXIS.getName());
        propNames.add(CoordsysProperty.SPHERICAL_RADIAL_BASE_VECTOR.getName());
        return propNames.toArray(new String[]{});
    }

    @Override
    public void initialize(PropFeature feat) {
    	super.initialize(feat);
    	addFrameTypeProperty();
		// buildVariables fills rows 0, 1 and 2 in this r, theta, phi order, and addGeomVariables
		// treats index 0 as a length and the others as angles.
		setCoordValues(new String[] { "r", "theta", "phi" });
    	addOriginProperty();
    	addAxisProperty();
    	addSphericalRadialBaseVectorProperty();
    }

    protected void addFrameTypeProperty() {
    	Property prop = PropertyUtil.createProperty(CoordsysProperty.FRAME_TYPE, new FrameCheck(coordsys));
    	getPropSet().registerProp(prop);
    }
    
	protected void addOriginProperty() {
		// The origin defaults to "0" in each of its three components. They are checked as lengths
		// through the system's unit converter and annotated as one group with length dimension.
		String[] originLabs = new String[]{"x_X","y_X","z_X"};
		final IUnitConverter conv = coordsys.getConverter();
		UnitCheck convUnit = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), conv, coordsys);
		String[] defValue = new String[originLabs.length];
		Arrays.fill(defValue, "0");
		Property orig = new QuantityArrayProp(CoordsysProperty.ORIGIN.getName(), 
				CoordsysProperty.ORIGIN.getDescription(), defValue, convUnit);
		PropAnnotationInfo.Dims dims = new PropAnnotationInfo.Dims(originLabs);
		dims.settings().transpose();
		CoordsysAnnotations.AnnotationTable table = new CoordsysAnnotations.AnnotationTable(conv);
		table.setAnnotations(new int[]{0,1,2}, new CoordsysAnnotations.AnnotationTable.IndexGroup(PhysicalQuantityID.LENGTH.dimension()));
		dims.setAnnotations(new CoordsysAnnotations(dims.getLabels(), table));
		orig.annotate().setDims(dims);
		orig.annotate().setDescription(CoordsysProperty.ORIGIN.getDescription());
		orig.annotate().setInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.ORIGIN));
        getPropSet().registerProp(orig);
	}
	
	protected void addAxisProperty() {
		// VectorCheck(3) takes three components with no unit, labelled x, y and z.
		VectorCheck valuelessUnit = new VectorCheck(3);
		Property axis = PropertyUtil.createProperty(CoordsysProperty.AXIS, valuelessUnit);
		PropAnnotationInfo.Dims dims = new PropAnnotationInfo.Dims(new String[]{"x","y","z"});
		dims.settings().transpose();
		axis.annotate().setDims(dims);
		axis.annotate().setDescription(CoordsysProperty.AXIS.getDescription());
		axis.annotate().setInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.AXIS));
        getPropSet().registerProp(axis);
	}
	
	protected void addSphericalRadialBaseVectorProperty() {
		VectorCheck valuelessUnit = new VectorCheck(3);
		// The local is named axis, but it holds the radial base vector property.
		Property axis = PropertyUtil.createProperty(CoordsysProperty.SPHERICAL_RADIAL_BASE_VECTOR, valuelessUnit);
		PropAnnotationInfo.Dims dims = new PropAnnotationInfo.Dims(new String[]{"x","y","z"});
		dims.settings().transpose();
		axis.annotate().setDims(dims);
		axis.annotate().setDescription(CoordsysProperty.SPHERICAL_RADIAL_BASE_VECTOR.getDescription());
		axis.annotate().setInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.SPHERICAL_RADIAL_BASE_VECTOR));
        getPropSet().registerProp(axis);
	}

	/** Substitute all the arguments with actual expressions in terms of the defined variables. */
	@Override
	protected VariableBundle buildVariables(VariableBundle vars){
		SymbolicTensor newG = VariableUtils.newCoordVariable(vars.getTargetDim(), true);
		SymbolicTensor originVar = new SymbolicTensor(vars.getTargetDim(), null,coordsys.origin());
		SymbolicTensor zvec = new SymbolicTensor(vars.getTargetDim(), null,coordsys.getStringArray(CoordsysProperty.AXIS.getName()));
		SymbolicTensor xvec = new SymbolicTensor(vars.getTargetDim(), null,coordsys.getStringArray(CoordsysProperty.SPHERICAL_RADIAL_BASE_VECTOR.getName()));
		// Gram-Schmidt step: the base vector loses its component along the axis. For example, axis
		// (0,0,2) and base (1,0,1) give z=(0,0,1) and x=(1,0,1)/√2; subtracting (1/√2)·z and
		// normalizing yields (1,0,0).
		zvec = zvec.normalize();
		xvec = xvec.normalize();
		xvec = xvec.subtract(xvec.dot(zvec).multiply(zvec)).normalize();
		// Position relative to the origin, p; zshifted is its component along the axis.
		SymbolicTensor shiftedG = newG.subtract(originVar);
		SymbolicTensor zshifted = zvec.dot(shiftedG);

		SymbolicTensor newCoordv = newG.copyWith(new AbstractDim[] {vars.getSourceDim()},newG.getDims());
		// Row 0 is r=|p|, and row 1 is theta=acos(z·p/r), so a point on the positive axis gets
		// theta 0.
		newCoordv.addRow(0, shiftedG.norm());
		newCoordv.addRow(1, VariableUtils.applyFunction("acos",zshifted.divideByScalar(shiftedG.norm())));
		// Removes the components along x and z; dotting with z×x then gives the same value as
		// p·(z×x). For example, p=(0,1,0), z=(0,0,1), x=(1,0,0) give atan2(1,0)=π/2 for phi.
		SymbolicTensor temp = shiftedG.subtract(shiftedG.dot(xvec).multiply(xvec));
		temp = temp.subtract(zshifted.multiply(zvec));
		newCoordv.addRow(2, VariableUtils.applyFunction("atan2", temp.dot(zvec.cross(xvec)), shiftedG.dot(xvec)));
		vars.setCoordinates(newCoordv);
		vars.setTransform(VariableUtils.newCoordVariable(vars.getSourceDim(),true).axisDerivative(vars.getTargetDim(), false).transpose());

		// Columns 1 and 2 are combined with their products by r and by r·sin(theta), the spherical
		// scale factors for theta and phi.
		vars.getTransform().addColumn(1, vars.getTransform().column(1).multiply(VariableUtils.newCoordVariable(vars.getSourceDim(), true).row(0)));
		vars.getTransform().addColumn(2, vars.getTransform().column(2).multiply(VariableUtils.newCoordVariable(vars.getSourceDim(), true).row(0)).multiply(VariableUtils.applyFunction("sin",VariableUtils.newCoordVariable(vars.getSourceDim(),true).row(1))));
		
		// Scale the base vectors by the inverse of their lengths
		SymbolicTensor tempTensor = vars.getTransform().multiply(vars.getTransform().transpose()).applyFunction("sqrt");
		// Only the diagonal of the square-rooted T·Tᵀ is copied, each entry being the length of a
		// row of T. The inverse of this diagonal matrix then divides each row by its length.
		SymbolicTensor tempTensor2 = VariableUtils.identityMatrix(3, new AbstractDim[]{vars.getTargetDim()});
		for(int i=0;i<3;i++){
			tempTensor2.getComponent(i,i).clear().appendExpression(tempTensor.getComponent(i, i));
		}
		// base vectors in the rows of T
		vars.setTransform(tempTensor2.inverse().multiply(vars.getTransform()).transpose());
		// Because the rows are normalized and the system reports itself orthonormal, the inverse
		// is taken as the transpose.
		vars.setInverseTransform(vars.getTransform().transpose());
		return vars;
	}
	
    @Override
    protected void addGeomVariables(VariableBundle vars,
    		VariableManager varCreator, Selection selInfo) {
		SymbolicTensor geomCoord = getLengthVariables(vars);
		String[] longNumNames = VariableUtils.tensorComponentNames(geomCoord, GeomMeshVariables.GMVar.r.descr());
        VariableInfo vic = buildVariableInfo(coordsys)
                .noEval(true);
		varCreator.addGroupCategory(vic.group(), geomCoord.getName(),
				GeomMeshVariables.GMVar.r.descr());
		// Now group is going to be for example coor4/sph1
		vic.group(vic.group() + "/" + geomCoord.getName());
		for (int i = 0; i < longNumNames.length; i++){
			// Index 0 (r) is a length, and indices 1 and 2 (theta, phi) are plane angles.
			PhysicalQuantityID qt = i > 0 ? PhysicalQuantityID.PLANEANGLE : PhysicalQuantityID.LENGTH;
			varCreator.addVariable(
					geomCoord.component(new int[]{i}),
					vars.getCoordinates().component(new int[]{i}), selInfo,
					vic.id(qt).description(longNumNames[i]));
		}
    }
    
    public boolean isRelativeToFrame(FrameType refFrame) {
    	// With no stored properties the frame type cannot be read, so false is returned. Otherwise
    	// the stored string is compared with the enum constant's name.
    	if ( coordsys.getProperties().size() > 0 ){
    		return coordsys.getString(CoordsysProperty.FRAME_TYPE.getName()).equals(refFrame.name());
    	} else {
    		return false;
    	}
    }
    
	/**
	 * The mapping uses acos and atan2 of the position, so it is not linear.
	 */
	public boolean isLinear() {
		return false;
	}

	public boolean isOrthonormal() {
		return true;
	}
}
