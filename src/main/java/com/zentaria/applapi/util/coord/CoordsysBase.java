/*
 * Supplies the shared behaviour of a coordinate system operation bound to a Coordsys model node.
 * The constructor fixes the tag, the ID and an empty property set. initialize binds the node and
 * registers the identifier and coordinate-label properties. When a study reports variables as
 * missing, multiphysics runs three steps in order: createVariableBundle sets the scope and
 * dimensions, the subclass's buildVariables fills in the transform, inverse and coordinates, and
 * addVariables registers each non-null part with the model's VariableManager. The toLocal,
 * toGlobal, toNormal and metric methods return references by name to the T, invT, detInvT, gSup
 * and gSub variables that addTVariables, addInvTVariables and addDetInvTVariables define.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.GeomMeshVariables;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PROPERTY_EVENT_TYPES;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProperty;
import com.zentaria.util.classes.RowHeader;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for coordinate system operations.
 * <p>
 * A subclass specifies a number of the coordinate system properties defined in
 * {@link CoordsysProperty}.
 * 
 */
abstract public class CoordsysBase implements CoordsysDefinition, ICoordsysOperation {
	
	/**
	 * Assigned only by initialize and null until then, so postCreateInit, the event handlers and
	 * all variable building require initialize to have run first.
	 */
	protected com.zentaria.model.internal.Coordsys coordsys;
	
	private CoordsysID coordsysId;
	private String coordsysTag;
	private com.zentaria.nativeutil.properties.PropertySet propSet;


	/**
	 * Constructor.
	 * 
	 * @param tag
	 *            the tag of the coordinate system.
	 */
	public CoordsysBase(String tag)  {
		 
		coordsysTag = tag;
		coordsysId = CoordsysID.valueOf(tag);
		// Starts empty; initialize here and in subclasses registers every property into it.
		propSet = new com.zentaria.nativeutil.properties.PropertySet("Coordsys_Prop", "Coordinate_system_operation_properties");
	}

	public String[] getAllowedSubOperations() {
		return new String[0];
	}

	public String getID() {
		return coordsysTag;
	}

	public CoordsysID getCoordsysID() {
		return coordsysId;
	}

	public String getShortName() {
		return "sys";
	}

	final public com.zentaria.nativeutil.properties.PropertySet getPropSet() {
		return propSet;
	}

	public boolean hasSelection() {
		return false;
	}

	public boolean isAttributeOperation() {
		return false;	
	}

	public String[] getSettingsPropertyNames() {

		// The base exposes only COORD as a setting; subclasses call this and append their own
		// names after it.
		List<String> propNames = new ArrayList<String>();
		propNames.add(CoordsysProperty.COORD.getName());

		return propNames.toArray(new String[0]);
	}

	public String[] getGeometryPropertyNames() {
		return new String[0];
	}

	public String[] getScalingPropertyNames() {
		return new String[0];
	}

	public void initialize(PropFeature propFeature) {
		// The cast requires the feature to be a Coordsys; any other PropFeature fails here with a
		// ClassCastException.
		coordsys = (Coordsys) propFeature;

		addIdentifierProperty(propFeature.tag());
		addCoordLabelsProperty();
	}

	/**
	 * Method used to set the coordinates as read from the model tree.
	 * 
	 */
	protected void setCoordValues( String[] xyz){
		// Wraps the single label row in a one-row matrix to match the one-row table from
		// addCoordLabelsProperty, e.g. {"a","b","c"} becomes {{"a","b","c"}}.
		PropertyUtil.setProperty(this, CoordsysProperty.COORD,
				new String[][] {xyz});
	}

	public void postCreateInit() {
		coordsys.getModel().physics().getVarData().updateVariables(coordsys, new boolean[] {false,  true, false, true});

	}

	public void reInitializeThis() {
	}

	public void postLoadInitializeThis() {
	}

	public boolean isSingleton() {
		return false;
	}

	public String getDescription() {
		return coordsysId.descr();
	}

	protected void addIdentifierProperty(String tag) {
		Property tagProp = new StringProperty(CoordsysProperty.IDENTIFIER.getName(), CoordsysProperty.IDENTIFIER.getDescription(), tag);
		// Read-only, so the displayed tag cannot be edited and always matches the node that
		// initialize received.
		tagProp.annotate().setReadOnly();
		getPropSet().registerProp(tagProp);
	}

	protected void addCoordLabelsProperty() {
		Property coordProp = PropertyUtil.createProperty(CoordsysProperty.COORD);
		
		// Three fixed columns, each 50 wide, plus an unlabeled row header, so COORD is shown as a
		// single row of three coordinate labels.
		String[] coordLables = new String[] { "1", "2", "3" };
		PropAnnotationInfo.TableInfo coordAnnot = new PropAnnotationInfo.TableInfo(coordLables );
		coordAnnot .setFixedRows().setFixedColumns();
		int[] cw = new int[coordLables .length];
		Arrays.fill(cw, 50);
		coordAnnot .setColumnWidths(cw);
		coordProp.annotate().setTable(coordAnnot ).setHeading(coordProp.getDescription());
		RowHeader coordRow = new RowHeader().setText("");
		coordProp.annotate().add(coordRow);
		getPropSet().registerProp(coordProp);
	}

	public SymbolicTensor toLocalVariable(AbstractDim sourceDim) {
		// Gives a reference to the T variable in this coordsys's scope, not its definition;
		// addTVariables is what defines T.
		NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null,coordsys);
		SymbolicTensor eV = new SymbolicTensor( new NDimCoordsys(3), scope, VariableDB.ApiVar.T.name(),SymbolicTensor.MATRIX_DIMS );
		eV.setFlag(0, true);
		return eV; 
	}
	
	
	public 	 SymbolicTensor toGlobalVariable (AbstractDim dim ){
		NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null,coordsys);
		SymbolicTensor eVI = new  SymbolicTensor( new NDimCoordsys(3), scope, VariableDB.ApiVar.invT.name(),SymbolicTensor.MATRIX_DIMS );
		eVI.setFlag(0, true);
		return eVI;
	}
	
	
	public SymbolicTensor toNormalVariable(AbstractDim  dim){
		
	
		// For orthonormal systems the normal factor is the constant "1", so no reference to
		// detInvT is needed.
		if(isOrthonormal())
			return new SymbolicTensor("1");
			else{
				NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null,coordsys);
				return new SymbolicTensor(scope, VariableDB.ApiVar.detInvT.name());
			}
	}
	
	public SymbolicTensor toLocalVariable(CoordSysDimension dim) {
		// The cast selects the AbstractDim overload; without it the call would resolve back to
		// this method and recurse.
		return toLocalVariable((AbstractDim) dim);
	}
	
	public SymbolicTensor toGlobalVariable(CoordSysDimension dim) {
		return toGlobalVariable((AbstractDim) dim);
	}
	
	
	
	public SymbolicTensor getContravariantMetric(CoordSysDimension dim){
		NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null,coordsys);
		// References gSup, which addInvTVariables defines as invT transposed times invT.
		return new SymbolicTensor(new NDimCoordsys (3), scope, VariableDB.ApiVar.gSup.name(),  SymbolicTensor.MATRIX_DIMS);
	}
	
	
	public SymbolicTensor getCovariantMetric(CoordSysDimension dim){

		NamedFieldBuilder scope =  VariableUtils.scopeForCoordSys(null,coordsys);
		// References gSub, which addTVariables defines as T times T transposed; unlike gSup, flags
		// 0 and 1 are both set.
		SymbolicTensor x= new SymbolicTensor(new NDimCoordsys (3), scope, VariableDB.ApiVar.gSub.name(),  SymbolicTensor.MATRIX_DIMS);
		x.setFlag(0, true);
		x.setFlag(1, true);
	return	x;	
	}
	
	
	/**
	 * Add variables to the variabledata manager for evaluation
	 */
	@Override
	public LicenseType[][] multiphysics(StudyFeature feature,  ModelEntity entity, EVAL[] missing) {
		// Variables are built only when the study lists VARIABLES as missing; either way an empty
		// license array is returned.
		if (ArrayUtils.containsItem(missing, EVAL.VARIABLES))
			addVariables(buildVariables(createVariableBundle(feature)));
		return new LicenseType[][] {};
	}

	public LicenseType[][] getLicenseRequirements( boolean addRequirement) {

		return new LicenseType[][] {};
	}

	public void addEventHandlers(ModelEventManager mgr, PropFeature subFeature) {
		
		

		// The handler tags "CoordChanged" and "FrameChanged" are the values handleEvent compares
		// against. The FRAME_TYPE handler exists only when the node has that property, which
		// matches the conditional removal in handleEvent.
		mgr.addPropertyEventHandler(subFeature, PROPERTY_EVENT_TYPES.PROPERTY, CoordsysProperty.COORD.getName(), subFeature, "CoordChanged",false );

		if(coordsys.hasProperty(CoordsysProperty.FRAME_TYPE.getName()) ){
			mgr.addPropertyEventHandler(subFeature, PROPERTY_EVENT_TYPES.PROPERTY, CoordsysProperty.FRAME_TYPE.getName(), subFeature, "FrameChanged",false );
		}
	}
	


	public void handleEvent(PropertyEvent event, PropFeature subFeature) {
		
		// For a derived node, any event triggers an update and then removes both handlers, so
		// later property changes no longer reach this method. A non-derived node updates only for
		// the two known tags and uses a two-element flag array.
		if(coordsys.getDerivedFrom()!=null){
			coordsys.getModel().physics().getVarData().updateVariables(coordsys, new boolean[] {true, true,false, true});
			
			// Remove event handlers if a derived coordsys node
			ModelEventManager mgr = event.getEventManager();
			mgr.removePropertyEventHandler(subFeature, PROPERTY_EVENT_TYPES.PROPERTY, CoordsysProperty.COORD.getName(), subFeature, "CoordChanged",false );

			if(coordsys.hasProperty(CoordsysProperty.FRAME_TYPE.getName()) ){
				mgr.removePropertyEventHandler(subFeature, PROPERTY_EVENT_TYPES.PROPERTY, CoordsysProperty.FRAME_TYPE.getName(), subFeature, "FrameChanged",false );
			}
		} else if("CoordChanged".equals(event.getTag()) || "FrameChanged".equals(event.getTag())){
			coordsys.getModel().physics().getVarData().updateVariables(coordsys,   new boolean[] {false, true});
    	}
	}


	
	/********************************************************************
	 * Variable calculations
	 ********************************************************************/

	protected VariableInfo buildVariableInfo(Coordsys coord) {
		String[] varGroups = buildGroupNames(coord);
		// For example, a non-derived node tagged "c1" yields {"Definitions","c1","#name"}, giving
		// the group "Definitions/c1". A derived node has a null first entry, giving just "c1".
		String group = varGroups[0] != null ? varGroups[0] + "/" + varGroups[1] : varGroups[1];

		return VariableInfo.expression(
				coord.getDerivedFrom() != null ? coord.getDerivedFrom() : coord).group(group);
	}

	protected String[] buildGroupNames(Coordsys coord) {
		String topGroup = coord.tag();
		String subGroup = "#" + coord.name();
		String defGroup = "Definitions";

		// A derived node drops the "#" prefix and the "Definitions" parent group, and
		// buildVariableInfo and addVariables both handle that null.
		if (coord.getDerivedFrom() != null) {
			subGroup = coord.name();
			defGroup = null;
		}

		return new String[] { defGroup, topGroup, subGroup };
	}

	protected VariableBundle createVariableBundle(StudyFeature feature) {
		VariableBundle vb = new VariableBundle();
		// The scope here includes the study feature, while the toLocal, toGlobal and metric
		// methods pass null.
		vb.setScope(VariableUtils.scopeForCoordSys(feature, coordsys));
 
		// With a FRAME_TYPE property, the source is this node's frame dimension and the target is
		// its parent. Without one, both are plain three-dimensional systems.
		if (coordsys.hasProperty(CoordsysProperty.FRAME_TYPE.getName())) {
			vb.setSourceDim(new CoordSysDimension(coordsys, FrameType.valueOf(coordsys
					.getString(CoordsysProperty.FRAME_TYPE.getName()))));
			vb.setTargetDim(vb.getSourceDim().getParentDim());
		} else {
			
			vb.setSourceDim( new NDimCoordsys (3));
		
			vb.setTargetDim(new NDimCoordsys(3));
		}

		return vb;
	}

	protected abstract VariableBundle buildVariables(VariableBundle vb);

	protected  final void addVariables(VariableBundle vars) {

		VariableManager varMgr = (VariableManager) coordsys.getModel().physics().getVarData();
		// One selection is shared by every variable added below.
		Selection sel = createSelection();
		
		String[] varGroups = buildGroupNames(coordsys);
		// The group category is registered before any variables are added under it.
		varMgr.addGroupCategory(varGroups[0], varGroups[1], varGroups[2]);
		
		// Each part is optional; the subclass's buildVariables decides which parts are non-null.
		// An inverse transform adds both the invT/gSup variables and the detInvT variables.
		if (vars.getCoordinates() != null) {
			addGeomVariables(vars, varMgr, sel);
		}

		if (vars.getTransform() != null) {
			addTVariables(vars, varMgr, sel);
		}
	
		if (vars.getInverseTransform() != null) {
			 addInvTVariables(vars, varMgr, sel);
			 addDetInvTVariables(vars, varMgr, sel);
		}
	}
	
	protected Selection createSelection()
	{
		
		int dim = coordsys.getDimension();
		// A negative dimension means a selection without a dimension argument.
		if (dim < 0)
			return new SimpleSelection(coordsys.getModel(), coordsys.geom());
		else
			return new SimpleSelection(coordsys.getModel(), coordsys.geom(), dim);
	}
	
	/** Add the coordinate variables for the coordinate system to an existing variable manager.
	 */
	protected void addGeomVariables(VariableBundle vars, VariableManager varMgr, Selection sel) {
		
		SymbolicTensor xVector = getLengthVariables(vars);
		VariableInfo info = buildVariableInfo(coordsys).id(PhysicalQuantityID.LENGTH).noEval(true);
		String[] coordVarNames = VariableUtils.tensorComponentNames(xVector, GeomMeshVariables.GMVar.r.descr());
		// Adds a subcategory named after the coordinate vector, then extends info's group so that
		// every component lands inside it.
		varMgr.addGroupCategory(info.group(), xVector.getName(), GeomMeshVariables.GMVar.r.descr());
		info.group(info.group() + "/" + xVector.getName());
		// The number of components follows coordVarNames, so the coordinates tensor must have at
		// least that many entries; component i becomes the variable for the i-th name.
		for (int i = 0; i < coordVarNames.length; i++) {
			varMgr.addVariable(xVector.component(new int[] { i }),
					vars.getCoordinates().component(new int[] { i }), sel, info.description(coordVarNames[i]));
		}
	}

	/** Produces the space variables
	 */
	protected SymbolicTensor getLengthVariables(VariableBundle vars){
		return  VariableUtils.newCoordVariable(vars.getSourceDim(), true);	
	}


	protected final void addInvTVariables(VariableBundle vars, VariableManager varMgr, Selection sel) {
		// the inverse transform variable
		SymbolicTensor readVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), VariableDB.ApiVar.invT.name(), SymbolicTensor.MATRIX_DIMS);
		varMgr.addVariableForKey( vars.getScope().resolve(VariableDB.ApiVar.invT.name() ), readVar, vars.getInverseTransform(), sel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.invT.descr() + "_x#(" + coordsys.tag()+")"));

		// gSup = invT^T · invT; if invT is the identity, gSup is also the identity.
		SymbolicTensor metricVar = readVar.transpose().dot(readVar);
		
		// The contravariant metric tensor is calculated from this
		SymbolicTensor gSupVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), VariableDB.ApiVar.gSup.name(), SymbolicTensor.MATRIX_DIMS);
		varMgr.addVariableForKey(vars.getScope().resolve(VariableDB.ApiVar.gSup.name() ), gSupVar, metricVar, sel,
			 buildVariableInfo(coordsys).description(VariableDB.ApiVar.gSup.descr()).doPlot(false));
	}
	
 
	protected void addDetInvTVariables(VariableBundle vars, VariableManager varMgr, Selection sel) {
		// the inverse transform variable
		SymbolicTensor readVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), VariableDB.ApiVar.invT.name(), SymbolicTensor.MATRIX_DIMS);
		SymbolicTensor detInvTVar = new SymbolicTensor( vars.getScope(), VariableDB.ApiVar.detInvT.name());
		// detInvT is defined as the determinant of the invT reference, so it requires invT to be
		// registered in the same scope.
		SymbolicTensor detTVar  = readVar.determinant();
		varMgr.addVariableForKey( vars.getScope().resolve(VariableDB.ApiVar.detInvT.name() ), detInvTVar, detTVar, sel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));
	}
	
	protected  final void addTVariables(VariableBundle vars, VariableManager varMgr, Selection sel) {
		
		SymbolicTensor readVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), VariableDB.ApiVar.T.name(), SymbolicTensor.MATRIX_DIMS);
		varMgr.addVariableForKey( vars.getScope().resolve(VariableDB.ApiVar.T.name() ), readVar, vars.getTransform(), sel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.T.descr() + "_x#(" + coordsys.tag()+")"));

		// Determinant of the transform
		SymbolicTensor detTVar  = new SymbolicTensor( vars.getScope(),VariableDB.ApiVar.detT.name());
		// detT = det(T). CoordsysFeature refers to detT by name when it builds a non-orthonormal
		// inverse.
		SymbolicTensor detTDef = readVar.determinant();
		varMgr.addVariableForKey( vars.getScope().resolve(VariableDB.ApiVar.detT.name() ), detTVar, detTDef, sel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.detT.descr()));
		
		
		
		// There is one base vector per row of T: row i, transposed, becomes the vector "e_" plus
		// coordinate name i, framed in the parent of the source dimension. With coordinates
		// {"a","b","c"} this gives e_a, e_b and e_c, all added under the resolved eT key, so
		// coord() must have at least as many entries as T has rows.
		for (int i = 0; i < readVar.getDims()[0]; i++) {
			SymbolicTensor baseVectorVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), "e_" + coordsys.coord()[i],
					SymbolicTensor.VECTOR_DIMS);
			baseVectorVar.setFrames(new AbstractDim[] {vars.getSourceDim().getParentDim()});
			SymbolicTensor baseVectorVarDef = readVar.row(i).transpose();
			baseVectorVarDef.setFrames(new AbstractDim[] {vars.getSourceDim().getParentDim()});

			String baseVectorVarDescr = VariableDB.ApiVar.eT.descr() + "_x#(" + coordsys.tag() + ") " + coordsys.coord()[i];
			varMgr.addVariableForKey(vars.getScope().resolve(VariableDB.ApiVar.eT.name() ), baseVectorVar, baseVectorVarDef, sel,
					buildVariableInfo(coordsys).description(baseVectorVarDescr));
		}
		
		
		// Covariant metric tensor
		SymbolicTensor gVar = readVar.dot(readVar.transpose()); 
		// gSub = T · T^T, the counterpart of gSup built from the inverse.
		SymbolicTensor gBVar = new SymbolicTensor(new NDimCoordsys (3), vars.getScope(), VariableDB.ApiVar.gSub.name(), SymbolicTensor.MATRIX_DIMS);
		varMgr.addVariableForKey( vars.getScope().resolve(VariableDB.ApiVar.gSub.name() ), gBVar, gVar, sel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.gSub.descr()).doPlot(false));
	}
	
	/**
	 * Carries the scope, the dimensions and up to three definitions from createVariableBundle
	 * through buildVariables to addVariables, which skips any definition left null. The private
	 * constructor means that only code inside CoordsysBase can create one.
	 */
	protected static class VariableBundle {
		private NamedFieldBuilder scope;
		private AbstractDim sourceDim;
		private AbstractDim targetDim;
		private SymbolicTensor coordinates;
		private SymbolicTensor transform;
		private SymbolicTensor inverseTransform;

		private VariableBundle() {
			coordinates = null;
			transform = null;
			inverseTransform = null;
		}

		NamedFieldBuilder getScope() {
			return scope;
		}

		void setScope(NamedFieldBuilder scope) {
			this.scope = scope;
		}

		AbstractDim getSourceDim() {
			return sourceDim;
		}

		void setSourceDim(AbstractDim sourceDim) {
			this.sourceDim = sourceDim;
		}

		AbstractDim getTargetDim() {
			return targetDim;
		}

		void setTargetDim(AbstractDim targetDim) {
			this.targetDim = targetDim;
		}

		SymbolicTensor getCoordinates() {
			return coordinates;
		}

		void setCoordinates(SymbolicTensor coordinates) {
			this.coordinates = coordinates;
		}

		SymbolicTensor getTransform() {
			return transform;
		}

		void setTransform(SymbolicTensor transform) {
			this.transform = transform;
		}

		SymbolicTensor getInverseTransform() {
			return inverseTransform;
		}

		void setInverseTransform(SymbolicTensor inverseTransform) {
			this.inverseTransform = inverseTransform;
		}
	}

	/**
	 * @return the labels for base vector names.
	 */

	public String[] getBaseVectorNames() {
		// Prefixes each name with the node's scopeDot and the same "e_" form that addTVariables
		// uses, e.g. coordinates {"a","b","c"} give scopeDot()+"e_a" and so on.
		String[] coordNames = coordsys.coord();
		String[] baseVectorNames = new String[coordNames.length];
		for (int i = 0; i < coordNames.length; i++) {
			baseVectorNames[i] = coordsys.scopeDot() + "e_" + coordNames[i];
		}
		return baseVectorNames;
	}

}
