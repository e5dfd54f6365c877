/*
 * Describes a cylindrical coordinate system as a settable feature and derives its symbolic
 * coordinates and base vectors. initialize reads the geometry's space dimension into dimType and
 * registers the frame type and origin properties, plus the axis and radial base vector properties
 * in 3D only. getSettingsPropertyNames and buildVariables both read dimType, so initialize must
 * run before them. buildVariables turns origin, axis and base vector into an orthonormal pair ez,
 * ex, maps Cartesian coordinates to (r, phi, a), and builds a row-normalized Jacobian whose
 * transpose also serves as its inverse; addGeomVariables then publishes each coordinate with its
 * quantity type.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.GeomMeshVariables;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.properties.FrameCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProperty;
import com.zentaria.nativeutil.properties.VectorSizeCheck;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cylindrical coordinate system (r, phi, a) with frame type, origin, axis and radial base vector settings.
 */
public class CoordsysFrameProperty extends CoordsysBase {
  
    /**
     * Space dimension type of the geometry.
     */
    private SDimType dimType;
    
    /**
     * Initialize.
     * 
     * @param aName the name.
     */
    public CoordsysFrameProperty(String aName) {
        super(aName);
    }
    
    @Override
    public String[] getSettingsPropertyNames() {
        List<String> propNames = new ArrayList<String>();
        
        propNames.addAll(Arrays.<String>asList(super.getSettingsPropertyNames()));  // Add general coordinates settings
        // Inserting at index 0 puts the frame type before the inherited names, and origin, axis
        // and radial base vector are appended after them. In 3D the order is frame type, inherited
        // names, origin, axis, radial base vector; in other dimensions the last two are left out.
        propNames.add(0, CoordsysProperty.FRAME_TYPE.getName()); // Let it be at the beginning of the group
        propNames.add(CoordsysProperty.ORIGIN.getName());
        if (dimType.equals(SDimType.THREED)) {
            propNames.add(CoordsysProperty.AXIS.getName());
            propNames.add(CoordsysProperty.RADIAL_BASE_VECTOR.getName());
        }
        
        return propNames.toArray(new String[0]);
    }
    
    @Override
    public void initialize(PropFeature prop) {
        super.initialize(prop);
        
        GeomSequence geomSeq = coordsys.getGeom();
        // The space dimension and the axisymmetry flag together choose dimType. Below, it decides
        // whether the origin has two or three components and whether axis and base vector are
        // registered.
        dimType = SDimType.settingsToType(geomSeq.getSdim(), geomSeq.isAxisymmetric());
        
        // Register properties
        registerFrameTypeProperty();
        // The names are given in the order r, phi, a, matching rows 0, 1 and 2 that buildVariables
        // fills, and index 1 that addGeomVariables types as an angle.
        setCoordValues(new String[] {"r", "phi", "a"});
        registerOriginProperty();
        registerAxisProperty();
        registerRadialBaseProperty();
    }
    
    protected void registerFrameTypeProperty() {
        Property prop = PropertyUtil.createProperty(CoordsysProperty.FRAME_TYPE, new FrameCheck(coordsys));
        getPropSet().registerProp(prop);
    }

    protected void registerOriginProperty() {
        // Three component labels in 3D and two otherwise. The default array and the annotation
        // indices below take the same length, so all three must stay in step.
        String[] axysNames = dimType.equals(SDimType.THREED) ? new String[] {"x_X", "y_X", "z_X"} : new String[]{"x_X", "y_X"};
        IUnitConverter converter = coordsys.getConverter();
        UnitCheck lengthUnit = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), converter, coordsys);
        String[] defstr = new String[axysNames.length];
        // Every component defaults to "0", so an unset origin lies at the Cartesian origin.
        Arrays.fill(defstr, "0");
        Property prop =
                new VectorProperty(CoordsysProperty.ORIGIN.getName(), CoordsysProperty.ORIGIN.getDescription(), defstr, lengthUnit);
        PropAnnotationInfo.ComponentInfo annInfo = new PropAnnotationInfo.ComponentInfo(axysNames);
        annInfo.getSettings().useDefaults();

        CoordsysAnnotations.AnnotationTable annTab = new CoordsysAnnotations.AnnotationTable(converter);
        // All origin component indices are placed in one annotation group carrying the length
        // dimension, matching the length unit check above.
        int[] indices = dimType.equals(SDimType.THREED) ? new int[] {0, 1, 2} : new int[] {0, 1};
        annTab.setAnnotations(indices, new CoordsysAnnotations.AnnotationTable.IndexGroup(PhysicalQuantityID.LENGTH.dimension()));
        annInfo.setAnnotator(new CoordsysAnnotations(annInfo.getLabels(), annTab));
        prop.annotate().setComponentInfo(annInfo);
        
        // Set the tooltip
        prop.annotate().setTooltip(CoordsysProperty.ORIGIN.getDescription());
        
        // Enable annotation info
        prop.annotate().setAnnotationInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.ORIGIN));
        
        getPropSet().registerProp(prop);
    }
    
    protected void registerAxisProperty() {
        // Outside 3D these settings are not registered; buildVariables then uses a fixed z axis
        // and x base vector instead.
        if (!dimType.equals(SDimType.THREED))
            return;
        
        // The value is checked against size three, one entry per label x, y, z.
        VectorSizeCheck vectorTypeDims = new VectorSizeCheck(3);
        Property prop = PropertyUtil.createProperty(CoordsysProperty.AXIS, vectorTypeDims);
        PropAnnotationInfo.ComponentInfo annInfo = new PropAnnotationInfo.ComponentInfo(new String[] {"x", "y", "z"});
        annInfo.getSettings().useDefaults();
        prop.annotate().setComponentInfo(annInfo);
        
        // Set the tooltip
        prop.annotate().setTooltip(CoordsysProperty.AXIS.getDescription());
        
        // Enable annotation info
        prop.annotate().setAnnotationInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.AXIS));
        
        getPropSet().registerProp(prop);
    }
    
    protected void registerRadialBaseProperty() {
        if (!dimType.equals(SDimType.THREED))
            return;
        
        VectorSizeCheck vectorTypeDims = new VectorSizeCheck(3);
        Property prop = PropertyUtil.createProperty(CoordsysProperty.RADIAL_BASE_VECTOR, vectorTypeDims);
        PropAnnotationInfo.ComponentInfo annInfo = new PropAnnotationInfo.ComponentInfo(new String[] {"x", "y", "z"});
        annInfo.getSettings().useDefaults();
        prop.annotate().setComponentInfo(annInfo);
        
        // Set the tooltip
        prop.annotate().setTooltip(CoordsysProperty.RADIAL_BASE_VECTOR.getDescription());
        
        // Enable annotation info
        prop.annotate().setAnnotationInfo(new CoordsysAnnotationInfo(coordsys, CoordsysProperty.RADIAL_BASE_VECTOR));
        
        getPropSet().registerProp(prop);
    }
    
    @Override
    protected VariableBundle buildVariables(VariableBundle in) {
        CoordSysDimension frameDim = new CoordSysDimension(coordsys);
        SymbolicTensor eye = VariableUtils.identityMatrix(3, new AbstractDim[] {frameDim});
        SymbolicTensor xyz = VariableUtils.newCoordVariable(in.getTargetDim(), true);
        SymbolicTensor origin = new SymbolicTensor(in.getTargetDim(), null, dimType.make3Vector(coordsys.origin()));
        SymbolicTensor axis = null;
        SymbolicTensor baseCoord = null;
        if (dimType.equals(SDimType.THREED)) {
            // In 3D the axis and base vector are read from the stored settings. Elsewhere they are
            // fixed to z and x, so phi is measured in the xy plane from the x direction.
            axis = new SymbolicTensor(in.getTargetDim(), null, coordsys.getStringArray(CoordsysProperty.AXIS.getName()));
            baseCoord = new SymbolicTensor(in.getTargetDim(), null, coordsys.getStringArray(CoordsysProperty.RADIAL_BASE_VECTOR.getName()));
        } else {
            axis = new SymbolicTensor(in.getTargetDim(), null, new String[] {"0", "0", "1"});
            baseCoord = new SymbolicTensor(in.getTargetDim(), null, new String[] {"1", "0", "0"});
        }
        
        SymbolicTensor ez = axis.normalize();
        SymbolicTensor resvec = baseCoord.normalize();
        // Gram-Schmidt step: the part of the base vector along ez is removed before normalizing,
        // so ex is perpendicular to ez even if the user's vector is not. Example: axis (0,0,2) and
        // base (1,0,1) give ez=(0,0,1), resvec=(1,0,1)/√2, dot 1/√2, remainder (1/√2,0,0),
        // ex=(1,0,0). The base vector must therefore not be parallel to the axis.
        SymbolicTensor ex = resvec.subtract(resvec.dot(ez).multiply(ez)).normalize();
        
        // Forward transformation
        SymbolicTensor axisComp = ez.dot(xyz.subtract(origin));
        SymbolicTensor vec = xyz.copyWith(new AbstractDim[] {in.getSourceDim()}, xyz.getDims());
        // r is the distance from the point to its foot point axisComp·ez + origin on the axis.
        vec.addRow(0, xyz.subtract(axisComp.multiply(ez).add(origin)).norm());  // r
        // ez×ex is the third unit direction, so phi is the angle from ex toward ez×ex, as returned
        // by atan2. Example with the fixed 2D axes and origin 0: point (0,1,0) gives atan2(1, 0) =
        // π/2, r = 1, a = 0.
        vec.addRow(1, VariableUtils.applyFunction("atan2", ez.cross(ex).dot(xyz.subtract(origin)), ex.dot(xyz.subtract(origin))));  // phi
        vec.addRow(2, axisComp);   // a
        in.setCoordinates(vec);
        
        // Jacobian computation
        in.setTransform(VariableUtils.newCoordVariable(in.getSourceDim(), true).axisDerivative(in.getTargetDim(), false).transpose());
        // The phi column is multiplied by the first source coordinate r and passed to addColumn
        // for column 1, turning an angular rate into a length along the arc.
        in.getTransform().addColumn(1, in.getTransform().column(1).multiply(VariableUtils.newCoordVariable(in.getSourceDim(), true).row(0)));      // dphi/dvi = v0*dtheta/dvi
        
        // dim < 3: Add own element with 1 to the diagonal
        if (frameDim.getType().getNSDim() < 3) {
            int[] fromDims = in.getTargetDim().getType().getOutOfPlaneInd();
            int[] toDims = in.getSourceDim().getType().getOutOfPlaneInd();
            for (int i = 0; i < fromDims.length; i++) {
                in.getTransform().addRow(fromDims[i], eye.row(toDims[i]));
                in.getTransform().addColumn(toDims[i], eye.column(fromDims[i]));
            }
        }
        // Only the diagonal of this square root is used: entry i is the length of row i of the
        // transform. Dividing each row by it gives unit base vectors; for example, a row (0, 3, 4)
        // has diagonal entry 25 and factor 5, and becomes (0, 0.6, 0.8). Because the cylindrical
        // base vectors are orthogonal, the transposed result can also serve as the inverse.
        SymbolicTensor prod = in.getTransform().multiply(in.getTransform().transpose()).applyFunction("sqrt");
        SymbolicTensor conv = VariableUtils.identityMatrix(3, new AbstractDim[] {in.getTargetDim()});
        
        // Scale factors: square roots of the diagonal of J*J^T
        for (int i = 0; i < 3; ++i)
            conv.getComponent(i,i).clear().appendExpression(prod.getComponent(i,i));
        
        // base vectors in the rows of T
        in.setTransform(conv.inverse().multiply(in.getTransform()).transpose());
        
        // The inverse is taken as the transpose
        in.setInverseTransform(in.getTransform().transpose());
        return in;
    }
    
    @Override
    protected void addGeomVariables(VariableBundle variables, VariableManager vm, Selection sel) {
        SymbolicTensor xyz = getLengthVariables(variables);
        String[] defNames = VariableUtils.tensorComponentNames(xyz, GeomMeshVariables.GMVar.r.descr());
        VariableInfo varInfo = buildVariableInfo(coordsys).noEval(true);
        vm.addGroupCategory(varInfo.group(), xyz.getName(), GeomMeshVariables.GMVar.r.descr());
        // The group is extended only after the category is registered, so every coordinate
        // variable lands in the subgroup named after the coordinate tensor.
        varInfo.group(varInfo.group() + "/" + xyz.getName()); // Update group to where to add
        for (int i = 0; i < defNames.length; ++i) {
            // Index 1 is phi, so it is typed as a plane angle; r and a are lengths.
            PhysicalQuantityID type = (i == 1) ? PhysicalQuantityID.PLANEANGLE : PhysicalQuantityID.LENGTH;
            // Component i of the coordinate tensor is defined by component i of the expressions
            // that buildVariables stored, and it applies on sel.
            vm.addVariable(xyz.component(new int[] {i}), variables.getCoordinates().component(new int[] {i}), sel, varInfo.id(type).description(defNames[i]));
        }
    }

    public boolean isLinear() {
        // r uses a norm and phi uses atan2, so the map from Cartesian coordinates is not linear.
        return false;
    }

    public boolean isOrthonormal() {
        // buildVariables normalizes the rows of the transform, and the cylindrical base vectors
        // are mutually perpendicular, which is why its transpose is used as the inverse.
        return true;
    }
    
    public boolean isRelativeToFrame(FrameType fromFrame) {
        // A coordinate system with no properties yet is never relative to any frame. Otherwise the
        // stored frame-type string must equal the enum constant's name exactly.
        return (coordsys.getProperties().size() > 0? coordsys.getString(CoordsysProperty.FRAME_TYPE.getName()).equals(fromFrame.name()): false); 
    }
}
