/*
 * Builds a coordinate system whose coordinates are the user's map expressions and registers the
 * geometric variables and license requirements that go with it. Setup registers the
 * coordinate-name and map properties. During variable evaluation, multiphysics delegates to the
 * base class. The overridden hooks start the variable bundle in the mesh frame and rebuild it once
 * per distinct frame. They derive coordinates, inverse transform and transform from the map, and
 * define the detInvT scale factor on the selection, on its lower-dimensional entities and as 1
 * elsewhere. License requirements come from active physics and features that overlap this system's
 * selection.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.NamedFieldBuilder;
import com.zentaria.applapi.ScopedNameBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.coord.ICoordsysResource;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.nativeutil.properties.ChoiceProperty;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyUnit;
import com.zentaria.nativeutil.properties.ScalarProperty;
import com.zentaria.nativeutil.properties.VectorProperty;
import com.zentaria.util.classes.TextAnnotation;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseItem;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseUtil;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ScalingCoordsys extends MappedCoordsys {

    public ScalingCoordsys(String name) {
        super(name);
    }

    @Override
    public void initialize(PropFeature f) {
        // The cast must succeed. Later methods read geometry, scope, map and selection through
        // this field.
        this.coordsys = (Coordsys)f;
        this.addIdentifierProperty(f.tag());
        // The space dimension and axisymmetry flag pick the dimension type. Its default coordinate
        // names become the single row of the COORD property.
        SDimType dim = SDimType.settingsToType(this.coordsys.getGeom().getSdim(), this.coordsys.getGeom().isAxisymmetric());
        String[] coordNames = dim.getDefaultCoordNames();
        Property coordProperty = PropertyUtil.createProperty(CoordsysProperty.COORD, new String[][]{coordNames});
        this.getPropSet().registerProp(coordProperty);
        this.addMapProperty();
    }

    @Override
    public boolean isOrthonormal() {
        return true;
    }

    @Override
    public SymbolicTensor toNormalVariable(AbstractDim dim) {
        NamedFieldBuilder nb = VariableUtils.scopeForCoordSys(null, this.coordsys);
        return new SymbolicTensor(nb, VariableDB.ApiVar.detInvT.name());
    }

    @Override
    public void addEventHandlers(ModelEventManager m, PropFeature f) {
    }

    @Override
    public void postCreateInit() {
    }

    @Override
    protected String[] buildGroupNames(Coordsys coordsys) {
        // The first group name is null and the other two reuse this system's description.
        return new String[]{null, this.getDescription(), this.getDescription()};
    }

    @Override
    public String[] getSettingsPropertyNames() {
        // Only the map property is listed as a settings property; COORD is not.
        List<String> propertyList = new ArrayList();
        propertyList.add(CoordsysProperty.MAP.getName());
        return propertyList.toArray(new String[0]);
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    public LicenseType[][] multiphysics(StudyFeature analysisFeature, ModelEntity hostPointFeature, EVAL[] what) {
        // For variable evaluation, the base work runs and its result is discarded. The returned
        // requirements come from getLicenseRequirements(false), which is empty while this system
        // is inactive. Other evaluation kinds return the base result unchanged.
        if (ArrayUtils.contains(what, EVAL.VARIABLES)) {
            // An empty hook here, called before the base work so a subclass can prepare for the
            // study.
            this.initForFeature(analysisFeature);
            super.multiphysics(analysisFeature, hostPointFeature, what);
            return this.getLicenseRequirements(false);
        } else {
            return super.multiphysics(analysisFeature, hostPointFeature, what);
        }
    }

    @Override
    protected CoordsysBase.VariableBundle createVariableBundle(StudyFeature st) {
        // The bundle starts in the mesh frame and maps to that frame's parent dimension.
        // addGeomVariables swaps these per frame and restores the source dimension afterwards.
        CoordsysBase.VariableBundle bnd = super.createVariableBundle(st);
        bnd.setSourceDim(new CoordSysDimension(this.coordsys, FrameType.mesh));
        bnd.setTargetDim(bnd.getSourceDim().getParentDim());
        return bnd;
    }

    protected void initForFeature(StudyFeature st) {
    }

    @Override
    protected void addGeomVariables(CoordsysBase.VariableBundle bnd, VariableManager mgr, Selection sel) {
        // The saved source dimension is put back in the finally block, even if a base call throws.
        AbstractDim curr = bnd.getSourceDim();

        try {
            List<String> visitedFrames = new ArrayList();
            FrameType[] frameTypes = FrameType.values();
            int frameTypeCount = frameTypes.length;

            for(int i = 0; i < frameTypeCount; ++i) {
                FrameType ft = frameTypes[i];
                Frame frame = ft.getFrame(this.coordsys.getGeom());
                // Several frame types can resolve to the same frame of this geometry. Tracking
                // frame tags makes each distinct frame produce its geometric variables once.
                if (!visitedFrames.contains(frame.tag())) {
                    visitedFrames.add(frame.tag());
                    AbstractDim dim = new CoordSysDimension(this.coordsys, ft);
                    bnd.setSourceDim(dim);
                    bnd.setTargetDim(dim.getParentDim());
                    super.addGeomVariables(bnd, mgr, sel);
                }
            }
        } finally {
            bnd.setSourceDim(curr);
        }

    }

    @Override
    protected void addDetInvTVariables(CoordsysBase.VariableBundle bnd, VariableManager mgr, Selection sel) {
        // invT is a 3x3 matrix symbol and detVar the scalar detInvT. On the selection itself,
        // detInvT is the determinant of invT.
        SymbolicTensor invT = new SymbolicTensor(new NDimCoordsys(3), bnd.getScope(), VariableDB.ApiVar.invT.name(), SymbolicTensor.MATRIX_DIMS);
        SymbolicTensor detVar = new SymbolicTensor(bnd.getScope(), VariableDB.ApiVar.detInvT.name());
        mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, invT.determinant(), sel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
        // nd is the entity dimension of the selection. Each branch below handles one dimension
        // lower and then decrements nd, so a domain selection falls through all three branches.
        // Example: a 3D selection gives det(invT) on it, sqrt(nᵀCn) on its dimension-2 entities,
        // sqrt(tᵀ gSup t) on their dimension-1 entities, and 1 on every other entity and point.
        int nd = ArrayUtils.toIndex(sel.dimension());
        Selection coordsysSel = (new SimpleSelection(this.coordsys.getModel(), this.coordsys.getGeom().tag(), nd)).all();
        // Every entity of the same dimension outside the selection gets detInvT = 1, so the
        // variable covers the whole geometry at that dimension.
        Selection uncoordsysSel = coordsysSel.difference(sel);
        mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, new SymbolicTensor("1"), uncoordsysSel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
        // Lower-dimensional entities get the scale factor from the metric along their normal or tangent
        Selection boundarySel = sel;
        if (nd == 3) {
            // The faces are derived from the selection by SelectionUtils.selectionAtDimension, and
            // every other face gets 1.
            boundarySel = SelectionUtils.selectionAtDimension(sel, 2);
            Selection unboundarySel = (new SimpleSelection(this.coordsys.getModel(), this.coordsys.getGeom().tag(), 2)).all().difference(boundarySel);
            SymbolicTensor gSup = new SymbolicTensor(new NDimCoordsys(3), bnd.getScope(), VariableDB.ApiVar.gSup.name(), SymbolicTensor.MATRIX_DIMS);
            SymbolicTensor n = new SymbolicTensor(bnd.getSourceDim(), bnd.getSourceDim().getSystemLabel((StudyFeature)null), "n", new int[]{3});
            // C inverts gSup the same way buildVariables inverts the inverse transform, but with
            // the constant 1 in place of the detInvT variable. The face factor is then sqrt(nᵀ C
            // n), with n the three-component normal.
            SymbolicTensor C = gSup.inverseWith(new SymbolicTensor("1"));
            SymbolicTensor D = n.transpose().multiply(C).multiply(n).applyFunction("sqrt");
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, D, boundarySel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, new SymbolicTensor("1"), unboundarySel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
            --nd;
        }

        if (nd == 2) {
            // The edges are taken from boundarySel. That is the face selection after the 3D
            // branch, or the original selection when it started at dimension 2.
            boundarySel = SelectionUtils.selectionAtDimension(boundarySel, 1);
            Selection unboundarySel = (new SimpleSelection(this.coordsys.getModel(), this.coordsys.getGeom().tag(), 1)).all().difference(boundarySel);
            SymbolicTensor gSup = new SymbolicTensor(new NDimCoordsys(3), bnd.getScope(), VariableDB.ApiVar.gSup.name(), SymbolicTensor.MATRIX_DIMS);
            // The tangent t is defined on those edges as the derivative of the coordinates with
            // respect to xi1, divided by its norm. Unlike the face case, the edge factor sqrt(tᵀ
            // gSup t) uses gSup directly.
            SymbolicTensor t = new SymbolicTensor(bnd.getSourceDim(), bnd.getScope(), VariableDB.ApiVar.t.name(), new int[]{3});
            SymbolicTensor nv = VariableUtils.newCoordVariable(bnd.getSourceDim(), false);
            SymbolicTensor r = VariableUtils.applyFunction("d", nv, new SymbolicTensor("xi1"));
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.t.name()), t, r.divideByScalar(r.norm()), boundarySel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.t.descr()));
            SymbolicTensor D = t.transpose().multiply(gSup).multiply(t).applyFunction("sqrt");
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, D, boundarySel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, new SymbolicTensor("1"), unboundarySel, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
            --nd;
        }

        if (nd == 1) {
            // Every point of the geometry gets detInvT = 1, whether selected or not.
            Selection point = (new SimpleSelection(this.coordsys.getModel(), this.coordsys.getGeom().tag(), 0)).all();
            mgr.addVariableForKey(bnd.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detVar, new SymbolicTensor("1"), point, this.buildVariableInfo(this.coordsys).description(VariableDB.ApiVar.detInvT.descr()));
        }

    }

    @Override
    public LicenseType[][] getLicenseRequirements(boolean enablementCheck) {
        // Requirements are gathered only while this system is active, unless an enablement check
        // asks for them anyway. Otherwise the result is an empty array.
        if (enablementCheck || this.coordsys.isActive()) {
            ArrayList<LicenseEntry> productList = new ArrayList();
            ArrayList<LicenseEntry> optionList = new ArrayList();
            ArrayList<LicenseInfo> featureProductList = new ArrayList();
            ArrayList<LicenseInfo> featureOptionList = new ArrayList();
            ArrayList<LicenseType[]> requirementsList = new ArrayList();
            // Only active physics with a non-global selection are examined. Once the iterator is
            // exhausted, every collected row is returned.
            Iterator physicsIterator = this.coordsys.getModel().physics().iterator();

            physicsLoop:
            while(true) {
                Physics physics;
                do {
                    do {
                        if (!physicsIterator.hasNext()) {
                            return requirementsList.toArray(new LicenseType[0][]);
                        }

                        physics = (Physics)physicsIterator.next();
                    } while(!physics.isActive());
                } while(physics.selection().isGlobal());

                // Physics that do not overlap this system's selection add nothing. An overlapping
                // physics must pass both application checks and both license checks, or the
                // exception after this block is thrown.
                if (!physics.selection().intersection(this.coordsys.selection()).isEmpty()) {
                    if (physics.getApp().allowsPMLsForLicenses(productList) && LicenseUtil.checkLicenses(productList) && physics.getApp().allowsIEsForLicenses(optionList) && LicenseUtil.checkLicenses(optionList)) {
                        Iterator licenseIterator = productList.iterator();

                        while(licenseIterator.hasNext()) {
                            LicenseItem lt = (LicenseItem)licenseIterator.next();
                            // Each license item contributes its type array as one row of the
                            // result.
                            requirementsList.add(lt.getTypes());
                        }

                        licenseIterator = optionList.iterator();

                        while(licenseIterator.hasNext()) {
                            LicenseItem lt = (LicenseItem)licenseIterator.next();
                            requirementsList.add(lt.getTypes());
                        }

                        // Walks the physics feature tree depth-first. Children are pushed before a
                        // feature is tested, so subfeatures of inactive, global or non-overlapping
                        // features are still visited.
                        Stack<PropFeature> featureStack = new Stack();
                        featureStack.addAll(physics.feature().getList().values());

                        while(true) {
                            PhysicsFeature f;
                            do {
                                do {
                                    do {
                                        if (featureStack.empty()) {
                                            // When the feature tree is exhausted, the walk moves
                                            // on to the next physics.
                                            continue physicsLoop;
                                        }

                                        f = (PhysicsFeature)featureStack.pop();
                                        featureStack.addAll(f.feature().getList().values());
                                    } while(!f.isActive());
                                } while(f.selection().isGlobal());
                            } while(f.selection().intersection(this.coordsys.selection()).isEmpty());

                            // A matching feature that fails to collect or check its required or
                            // optional licenses aborts the whole query, with the same message as a
                            // failing physics.
                            if (!((ApplFeatureBase)f.getApplfeature()).collectLicenses(f, featureProductList) || !LicenseUtil.checkLicenses(featureProductList) || !((ApplFeatureBase)f.getApplfeature()).collectOptionalLicenses(f, featureOptionList) || !LicenseUtil.checkLicenses(featureOptionList)) {
                                throw new LicenseException("Could_not_obtain_license_for#" + FlLocale.getString("Scaling_system").toLowerCase(FlLocale.getLocale()), new String[0], null);
                            }

                            licenseIterator = featureProductList.iterator();

                            while(licenseIterator.hasNext()) {
                                LicenseItem lt = (LicenseItem)licenseIterator.next();
                                requirementsList.add(lt.getTypes());
                            }

                            licenseIterator = featureOptionList.iterator();

                            while(licenseIterator.hasNext()) {
                                LicenseItem lt = (LicenseItem)licenseIterator.next();
                                requirementsList.add(lt.getTypes());
                            }
                        }
                    }

                    // Reached when an overlapping physics fails any of the four checks above.
                    throw new LicenseException("Could_not_obtain_license_for#" + FlLocale.getString("Scaling_system").toLowerCase(FlLocale.getLocale()), new String[0], null);
                }
            }
        } else {
            return new LicenseType[0][];
        }
    }

    protected SymbolicTensor mapVariable(CoordsysBase.VariableBundle bnd) {
        // The components are this system's map expressions, expressed in the bundle's current
        // source dimension.
        return new SymbolicTensor(bnd.getSourceDim(), null, this.coordsys.map());
    }

    @Override
    protected CoordsysBase.VariableBundle buildVariables(CoordsysBase.VariableBundle bnd) {
        // The order matters. The coordinates come from the map. The inverse transform is the
        // transposed derivative of the map along the source axes, expanded out of plane. Only then
        // is the transform built as its inverse, with the detInvT variable as the determinant,
        // which addDetInvTVariables defines.
        SymbolicTensor map = this.mapVariable(bnd);
        bnd.setCoordinates(map);
        bnd.setInverseTransform(map.axisDerivative(bnd.getSourceDim(), false).transpose());
        VariableUtils.expandOutOfPlane(bnd.getInverseTransform());
        SymbolicTensor detVar = new SymbolicTensor(bnd.getScope(), VariableDB.ApiVar.detInvT.name());
        bnd.setTransform(bnd.getInverseTransform().inverseWith(detVar));
        return bnd;
    }

    @Override
    protected SymbolicTensor getLengthVariables(CoordsysBase.VariableBundle context) {
        // The length variables are the source dimension's coordinate names, prefixed with this
        // system's scope.
        AbstractDim dim = context.getSourceDim();
        ScopedNameBuilder nb = new ScopedNameBuilder(this.coordsys.scopeDot());
        String[] coords = dim.getCoordNames();
        return new SymbolicTensor(dim, nb, coords);
    }

    public SymbolicTensor getOrigin(SelectionEntity se) {
        // Starts from a zero vector in the mesh-frame basis. AXI2D fills only row 2 from z0,
        // non-axisymmetric types fill one row per r0 component, and other axisymmetric types keep
        // the zero origin. These are the z0 and r0 properties that setupProperties attaches.
        SymbolicTensor out = VariableUtils.newZeroVariable(this.getBasis(se));
        SDimType type = this.getBasis(se).getType();
        String[] loc;
        if (type.equals(SDimType.AXI2D)) {
            out.addRow(2, new SymbolicTensor(this.coordsys.getString(VariableDB.ApiVar.z0.name())));
        } else if (!type.isAxi()) {
            loc = this.coordsys.getStringArray(VariableDB.ApiVar.r0.name());

            for(int i = 0; i < loc.length; ++i) {
                out.addRow(i, new SymbolicTensor(loc[i]));
            }
        }

        return out;
    }

    public SymbolicTensor getAxisDirection(SelectionEntity se) {
        // The axis comes from the raxis components and is normalized, so any nonzero input gives a
        // unit direction.
        SymbolicTensor out = new SymbolicTensor(this.getBasis(se), null, this.coordsys.getStringArray(VariableDB.ApiVar.raxis.name()));
        return out.normalize();
    }

    public void addVariable(VariableDataBase creator, SymbolicTensor var, Selection sel, SelectionEntity ent, VariableInfo vmi) {
        // Works on vmi.copy(), filling a missing description or id from the creator's spec.
        VariableInfo vmi1 = vmi.copy();
        if (vmi1.description() == null) {
            vmi1.description(creator.spec().getDescr());
        }

        if (vmi1.id() == null) {
            vmi1.id(creator.spec().getPhysicalIdentifier());
        }

        NamedFieldBuilder nb = new ScopedNameBuilder(this.coordsys.scopeDot());
        // namedVar keeps var's frames and dimensions but carries the scoped creator name. It is
        // registered as the variable, with var as its expression, in the model's variable manager.
        SymbolicTensor namedVar = var.copyWith(var.getFrames(), var.getDims());
        namedVar.appendToAll(creator.name(), nb);
        VariableManager varMgr = (VariableManager)this.coordsys.getModel().physics().getVarData();
        varMgr.addVariableForKey(nb.resolve(creator.name()), namedVar, var, sel, vmi1);
    }

    public boolean[] getAxisFlags(SelectionEntity se) {
        Selection sel = (Selection)se.selection();
        // One flag per domain of the selection's geometry sequence, each one true.
        boolean[] ret = new boolean[sel.getGeomSequence().getNDomains()];
        Arrays.fill(ret, true);
        return ret;
    }

    public AbstractDim getBasis(SelectionEntity se) {
        // The basis is always the mesh frame of the entity's geometry sequence.
        return new FrameSDim(FrameType.mesh.getFrame(se.selection().getGeomSequence()));
    }

    public SymbolicTensor getVariableFor(VariableDataBase v, SelectionEntity ent) {
        // Refers to a variable by its scoped name and size in that basis; nothing is registered.
        return new SymbolicTensor(this.getBasis(ent), new ScopedNameBuilder(this.coordsys.scopeDot()), v.name(), v.size());
    }

    protected void setupProperties(PropFeature propFeature) {
        // Registers the same identifier and COORD properties as initialize, then a ScalingType
        // choice whose options depend on the dimension type.
        this.addIdentifierProperty(propFeature.tag());
        SDimType dimType = SDimType.settingsToType(this.coordsys.getGeom().getSdim(), this.coordsys.getGeom().isAxisymmetric());
        String[] coordNames = dimType.getDefaultCoordNames();
        Property coordProperty = PropertyUtil.createProperty(CoordsysProperty.COORD, new String[][]{coordNames});
        this.getPropSet().registerProp(coordProperty);
        ResourceDataBase[] types = null;
        String defaultType = null;
        Property r0prop;
        // Choices per type: ONED offers Cartesian only, TWOD Cartesian or Cylindrical, THREED all
        // three, AXI1D Cylindrical only, and AXI2D Spherical or Cylindrical with Spherical as the
        // default.
        switch(dimType) {
            case ONED:
                types = new ResourceDataBase[]{VariableDB.ApiRes.Cartesian};
                defaultType = VariableDB.ApiRes.Cartesian.name();
                break;
            case TWOD:
                types = new ResourceDataBase[]{VariableDB.ApiRes.Cartesian, VariableDB.ApiRes.Cylindrical};
                defaultType = VariableDB.ApiRes.Cartesian.name();
                break;
            case THREED:
                types = new ResourceDataBase[]{VariableDB.ApiRes.Cartesian, VariableDB.ApiRes.Spherical, VariableDB.ApiRes.Cylindrical};
                defaultType = VariableDB.ApiRes.Cartesian.name();
                break;
            case AXI1D:
                types = new ResourceDataBase[]{VariableDB.ApiRes.Cylindrical};
                defaultType = VariableDB.ApiRes.Cylindrical.name();
                break;
            case AXI2D:
                types = new ResourceDataBase[]{VariableDB.ApiRes.Spherical, VariableDB.ApiRes.Cylindrical};
                defaultType = VariableDB.ApiRes.Spherical.name();
        }

        String[] typeStrings = new String[types.length];
        String[] typeDescr = new String[types.length];

        for(int i = 0; i < types.length; ++i) {
            typeStrings[i] = types[i].name();
            typeDescr[i] = types[i].descr();
        }

        ChoiceProperty selectCoord = new ChoiceProperty(VariableDB.ApiRes.ScalingType.name(), VariableDB.ApiRes.ScalingType.descr(), defaultType, typeStrings, typeDescr);
        this.getPropSet().registerProp(selectCoord);
        String[] r0def;
        // The r0 default has one zero per space dimension: three when there are three space
        // dimensions, two otherwise.
        if (dimType.getNSDim() == 3) {
            r0def = new String[]{"0", "0", "0"};
        } else {
            r0def = new String[]{"0", "0"};
        }

        // The r0 labels carry the length unit, while raxis gets labels without it. The raxis
        // default 0, 0, 1 always has three components.
        r0prop = this.createVectorProperty(dimType, VariableDB.ApiVar.r0.name(), VariableDB.ApiVar.r0.descr(), r0def, true);
        Property r0axis = this.createVectorProperty(dimType, VariableDB.ApiVar.raxis.name(), VariableDB.ApiVar.raxis.descr(), new String[]{"0", "0", "1"}, false);
        IUnitConverter conv = this.coordsys.getConverter();
        PropertyUnit lengthUnit = new PropertyUnit(PhysicalQuantityID.LENGTH.dimension(), conv, this.coordsys);
        ScalarProperty z0prop = new ScalarProperty(VariableDB.ApiVar.z0.name(), VariableDB.ApiVar.z0.descr(), "0", lengthUnit);
        ResourceDataBase[] typeArray = types;
        int typeCount = types.length;

        // Attaches settings to choices. Spherical gets z0 in axisymmetric types and r0 otherwise.
        // Cylindrical gets r0, plus raxis in 3D, only in non-axisymmetric types. Cartesian gets
        // nothing. This matches what getOrigin reads.
        for(int j = 0; j < typeCount; ++j) {
            ResourceDataBase type = typeArray[j];
            if (type.equals(VariableDB.ApiRes.Spherical)) {
                if (dimType.isAxi()) {
                    selectCoord.registerProp(type.name(), z0prop);
                } else {
                    selectCoord.registerProp(type.name(), r0prop);
                }
            }

            if (type.equals(VariableDB.ApiRes.Cylindrical) && !dimType.isAxi()) {
                selectCoord.registerProp(type.name(), r0prop);
                if (dimType.getNSDim() == 3) {
                    selectCoord.registerProp(type.name(), r0axis);
                }
            }
        }

    }

    private Property createVectorProperty(SDimType type, String name, String description, String[] def, boolean hasLength) {
        // Three fixed labels for THREED and two otherwise; the label provider added below supplies
        // labels computed from the coordinate names.
        String[] labels = type.equals(SDimType.THREED) ? new String[]{"x_foo", "y_foo", "z_foo"} : new String[]{"x_foo", "y_foo"};
        IUnitConverter conv = this.coordsys.getConverter();
        PropertyUnit unit = new PropertyUnit(PhysicalQuantityID.LENGTH.dimension(), conv, this.coordsys);
        Property r0prop = new VectorProperty(name, description, def, unit);
        PropAnnotationInfo.Labels labelProvider = new PropAnnotationInfo.Labels(labels);
        labelProvider.getOptions().useDefaults();
        // The converter is passed only when hasLength is set, which makes the provider append the
        // length unit to each label.
        labelProvider.setProvider(new CoordLabelProvider(type, hasLength ? conv : null));
        r0prop.annotate().add(labelProvider);
        r0prop.annotate().applyDefaults();
        r0prop.annotate().add(new TextAnnotation().withText(""));
        // Links the property to this coordinate system through a resource carrying the property's
        // name and description.
        r0prop.annotate().add(new CoordsysAnnotationInfo(this.coordsys, new ScalingCoordsys.NamedResource(name, description)));
        return r0prop;
    }

    /**
     * A minimal ICoordsysResource holding a name and a description for createVectorProperty's
     * annotation.
     */
    private class NamedResource implements ICoordsysResource {
        private String name;
        private String description;

        public NamedResource(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public String getName() {
            return this.name;
        }
    }

    private class CoordLabelProvider implements PropAnnotationInfo.Labels.Provider {
        SDimType type;
        IUnitConverter converter;

        public CoordLabelProvider(SDimType type, IUnitConverter converter) {
            this.type = type;
            this.converter = converter;
        }

        public String[] getLabels() {
            // The labels come from this system's mesh-frame coordinate names, shaped to the
            // space-dimension vector. With a converter, each label gets a leading # and, when the
            // length unit string is non-empty, a unit suffix: name x with unit m becomes #x (m).
            String[] baseNames = this.type.makeNSDimVector(ScalingCoordsys.this.getBasis(ScalingCoordsys.this.coordsys).getCoordNames());
            if (this.converter != null) {
                for(int i = 0; i < baseNames.length; ++i) {
                    baseNames[i] = "#" + baseNames[i];
                    String unitAppend = this.converter.toString(PhysicalQuantityID.LENGTH.dimension(), new String[0]);
                    if (unitAppend != null && unitAppend.length() > 0) {
                        baseNames[i] = baseNames[i] + " (" + unitAppend + ")";
                    }
                }
            }

            return baseNames;
        }
    }
}
