/*
 * Implements a scaling coordinate system that stretches coordinates inside its selection, with the
 * stretched expression built from PMLfactor, PMLgamma and a typical wavelength. initialize
 * registers the settings as a property tree keyed by stretching type, and computeVariable reads
 * those settings back by the same names. addDetInvTVariables defines detInvT on the selection and
 * on its faces, edges and vertices, with 1 everywhere outside. getLicenseRequirements collects
 * license types from the physics interfaces and features overlapping the selection, and
 * getSelection drops entities claimed by other active PML systems.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.PhysicsList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.properties.ModelEntityReferenceCheck;
import com.zentaria.nativeutil.properties.ChoiceProperty;
import com.zentaria.nativeutil.properties.StringProperty;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.license.LicenseCheck;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.license.LicenseItem;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class PmlCoordsys extends ScalingCoordsys implements CoordsysVariables {

	public PmlCoordsys(String name) {
		super(name);
	}

	@Override
	public String getShortName() {
		return "pml";
	}

	/**
	 * The coordinate system's own selection is the domain on which the scaling variables are
	 * defined.
	 */
	@Override
	protected Selection createSelection() {
		return coordsys.selection();
	}

	@Override
	protected void initForFeature(StudyFeature sf) {
		AutoScaleCoords.defineGeomScaleVariable(coordsys, this);
		AutoScaleCoords.applyScaling(coordsys, this, sf);
	}

	/**
	 * detInvT becomes det(invT) inside the enclosing selection and 1 elsewhere, then is defined
	 * again on each lower dimension in turn: on faces through the second invariant of invT
	 * projected onto the face, on edges as t^T invT t with t the unit tangent, and on vertices
	 * simply as 1. Each level also sets 1 on the entities of that dimension outside the layer.
	 */
	@Override
	protected void addDetInvTVariables(CoordsysBase.VariableBundle varBundle, VariableManager varManager, Selection enclosingSel) {
		SymbolicTensor invT = new SymbolicTensor(new NDimCoordsys(3), varBundle.getScope(), VariableDB.ApiVar.invT.name(), SymbolicTensor.MATRIX_DIMS);

		SymbolicTensor detInvT = new SymbolicTensor(varBundle.getScope(), VariableDB.ApiVar.detInvT.name());

		varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, invT.determinant(), enclosingSel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));

		// geomsdim starts at the highest entity dimension in the enclosing selection and drops by
		// one after each level, so the blocks below fall through: 3 runs faces, edges and
		// vertices, 2 runs edges and vertices, 1 runs vertices only.
		int geomsdim = ArrayUtils.max(enclosingSel.dimension());
		Selection geomSel = new SimpleSelection(coordsys.getModel(), coordsys.getGeom().tag(), geomsdim).all();

		// Entities of that dimension outside the enclosing selection get detInvT = 1.
		Selection outsideSel = geomSel.difference(enclosingSel);
		varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, new SymbolicTensor("1"), outsideSel,
				buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));

		// In 3D the face selection is the base for the edge selection below
		Selection boundarySel = enclosingSel;
		// When geomsdim starts at 2, boundarySel stays the enclosing selection, so the edge block
		// takes its edges directly from those domains.
		if (geomsdim == 3) {
			boundarySel = SelectionUtils.selectionAtDimension(boundarySel, 2);
			outsideSel = new SimpleSelection(coordsys.getModel(), coordsys.getGeom().tag(), 2).all().difference(boundarySel);

			SymbolicTensor normalVector = new SymbolicTensor(varBundle.getSourceDim(), varBundle.getSourceDim().getSystemLabel((StudyFeature) null),
					VariableDB.ApiVar.n.name(), new int[] { 3 });
			// projMatrix = I - n n^T removes the normal direction, and applying it on both sides
			// of invT keeps only the in-face part before the second invariant is taken.
			SymbolicTensor projMatrix = VariableUtils.identityMatrix(3, new AbstractDim[] { new NDimCoordsys(3) })
					.subtract(normalVector.multiply(normalVector.transpose()));
			SymbolicTensor faceDetInvT = projMatrix.multiply(invT).multiply(projMatrix).secondInvariant();

			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, faceDetInvT, boundarySel,
					buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));

			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, new SymbolicTensor("1"),
					outsideSel, buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));
			// Lowering geomsdim lets the edge block run next, with boundarySel now holding the
			// faces.
			geomsdim--;
		}

		if (geomsdim == 2) {
			Selection edgeSel = SelectionUtils.selectionAtDimension(boundarySel, 1);
			outsideSel = new SimpleSelection(coordsys.getModel(), coordsys.getGeom().tag(), 1).all().difference(edgeSel);

			SymbolicTensor tVector = new SymbolicTensor(varBundle.getSourceDim(), varBundle.getScope(), VariableDB.ApiVar.t.name(),
					new int[] { 3 });

			SymbolicTensor coord = VariableUtils.newCoordVariable(varBundle.getSourceDim(), false);
			// The tangent is the derivative of the coordinate with respect to xi1; dividing by its
			// norm stores a unit vector as t.
			SymbolicTensor tangent = VariableUtils.applyFunction("d", coord, new SymbolicTensor("xi1"));
			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.t.name()), tVector, tangent.divideByScalar(tangent.norm()), edgeSel,
					buildVariableInfo(coordsys).description(VariableDB.ApiVar.t.descr()));

			// On edges the scalar t^T invT t takes the place of the determinant.
			SymbolicTensor edgeDetInvT = tVector.transpose().multiply(invT).multiply(tVector);
			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, edgeDetInvT, edgeSel,
					buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));

			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, new SymbolicTensor("1"),
					outsideSel, buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));
			geomsdim--;
		}

		// Every vertex of the geometry gets detInvT = 1; this block is reached from any starting
		// dimension from 1 to 3.
		if (geomsdim == 1) {
			Selection vertexSel = new SimpleSelection(coordsys.getModel(), coordsys.getGeom().tag(), 0).all();

			varManager.addVariableForKey(varBundle.getScope().resolve(VariableDB.ApiVar.detInvT.name()), detInvT, new SymbolicTensor("1"), vertexSel,
					buildVariableInfo(coordsys).description(VariableDB.ApiVar.detInvT.descr()));
		}
	}

	/**
	 * Returns nothing for an inactive system unless checkAll is set. Otherwise each active,
	 * non-global physics interface overlapping the selection must permit PMLs and have its
	 * licenses confirmed, and each active, non-global, overlapping feature in its tree must
	 * collect licenses that are confirmed; any failure throws a LicenseException, and the license
	 * types of every confirmed entry are returned.
	 */
	@Override
	public LicenseType[][] getLicenseRequirements(boolean checkAll) {
		if (!checkAll && !this.coordsys.isActive()) {
			return new LicenseType[0][];
		}

		ArrayList<LicenseEntry> licenses = new ArrayList<LicenseEntry>();
		ArrayList<LicenseInfo> featureLicenses = new ArrayList<LicenseInfo>();
		ArrayList<LicenseType[]> licenseRequirements = new ArrayList<LicenseType[]>();

		Iterator<Physics> i = this.coordsys.getModel().physics().iterator();
		while (i.hasNext()) {
			Physics phys = i.next();
			if (phys.isActive() && !phys.selection().isGlobal() && !phys.selection().intersection(this.coordsys.selection()).isEmpty()) {
				if (phys.getApp().allowsPMLsForLicenses(licenses) && LicenseCheck.hasLicenses(licenses)) {
					Iterator<? extends LicenseItem> j = licenses.iterator();
					while (j.hasNext()) {
						LicenseItem module = (LicenseItem) j.next();
						licenseRequirements.add(module.getLicenseTypes());
					}
					// Also check sub-features
					Stack<PhysicsFeature> features = new Stack<PhysicsFeature>();
					features.addAll(phys.feature().getList().values());
					// Children are pushed before the popped feature is tested, so the whole tree
					// is walked even below inactive or non-overlapping features.
					while (!features.empty()) {
						PhysicsFeature pf = features.pop();
						features.addAll(pf.feature().getList().values());
						if (pf.isActive() && !pf.selection().isGlobal()
								&& !pf.selection().intersection(this.coordsys.selection()).isEmpty()) {
							if (((ApplFeatureBase) pf.getApplfeature()).collectLicenses(pf, featureLicenses)
									&& LicenseCheck.hasLicenses(featureLicenses)) {
								j = featureLicenses.iterator();
								while (j.hasNext()) {
									LicenseItem module = (LicenseItem) j.next();
									licenseRequirements.add(module.getLicenseTypes());
								}
							} else {
								throw new LicenseException("Could_not_obtain_license_for#"
										+ FlLocale.getString("PML_system").toLowerCase(FlLocale.getLocale()),
										new String[0], null);
							}
						}
					}
				} else {
					throw new LicenseException(
							"Could_not_obtain_license_for#" + FlLocale.getString("PML_system").toLowerCase(FlLocale.getLocale()),
							new String[0], null);
				}
			}
		}

		return licenseRequirements.toArray(new LicenseType[0][]);
	}

	/**
	 * The bundle is ignored; the mapped variable is always the coord variable of this coordinate
	 * system.
	 */
	@Override
	protected SymbolicTensor mapVariable(VariableBundle b) {
		return getVariableFor(VariableDB.ApiVar.coord, this.coordsys);
	}

	/**
	 * Starts from an all-entities selection built from pf's selection and subtracts the selection
	 * of each other active feature whose operation is PML, so entities shared with another active
	 * PML system are excluded from this one.
	 */
	public Selection getSelection(SelectionEntity pf, StudyFeature sf) {
		Selection sel = SelectionUtils.emptyCopy(pf.selection()).all();
		for (Iterator i = pf.getModel().coordSystem().iterator(); i.hasNext();) {
			PropFeature otherpf = (PropFeature) i.next();

			if (otherpf.isActive() && otherpf != pf) {
				String optype = otherpf.getOperationID();
				if (optype.equals(CoordsysID.PML.name()))
					sel = sel.difference(otherpf.selection());
			}
		}

		return sel;
	}

	/**
	 * Picks the typical wavelength first, then builds the stretched coordinate expression for the
	 * stored stretchingType; coordExpr, fullCoordExpr, axistype and frame are passed on to
	 * AutoScaleCoords.
	 */
	public SymbolicTensor computeVariable(SelectionEntity pf, StudyFeature sf, SymbolicTensor coordExpr, SymbolicTensor fullCoordExpr, SymbolicTensor axistype, SymbolicTensor frame, Selection sel) {
		boolean useTypicalWavelength = true;
		boolean isEigenfreqStudy = false;

		// Without a study feature the study counts as non-eigenfrequency and the typical
		// wavelength is used; an eigenfrequency study turns useTypicalWavelength off.
		if (sf != null) {
			IAnalysisOperation op = (IAnalysisOperation) sf.getOperation();
			isEigenfreqStudy = op.isValid(new AnalysisID[] { ComAnalysisID.Eigenfrequency }, pf);
			useTypicalWavelength = !isEigenfreqStudy;
		}

		SymbolicTensor typicalWavelength = new SymbolicTensor("1");

		// A user-defined wavelength wins even in an eigenfrequency study; otherwise an
		// eigenfrequency study uses axistype in its place, and other studies ask the physics
		// tagged by wavelengthSource, keeping 1 when no tag is set.
		if (this.coordsys.getString(VariableDB.ApiRes.wavelengthSourceType.name()).equals(VariableDB.ApiRes.userDefined.name())) {
			typicalWavelength = new SymbolicTensor(this.coordsys.getString(VariableDB.ApiVar.typicalWavelength.name()));
		} else {
			if (isEigenfreqStudy) {
				typicalWavelength = axistype;
			} else {
				String wlSourceName = this.coordsys.getString(VariableDB.ApiRes.wavelengthSource.name());
				if (wlSourceName != null)
					typicalWavelength = ((BaseApplMode) this.coordsys.getModel().physics(wlSourceName).getApp()).getTypicalWavelength();
			}
		}

		SymbolicTensor pmlfactor = new SymbolicTensor(this.coordsys.getString(VariableDB.ApiVar.PMLfactor.name()));
		SymbolicTensor pmlgamma = new SymbolicTensor(this.coordsys.getString(VariableDB.ApiVar.PMLgamma.name()));
		String s_scaling_type = this.coordsys.getString(VariableDB.ApiRes.stretchingType.name());

		if (VariableDB.ApiRes.polynomial.name().equals(s_scaling_type)) {
			// Only the polynomial form gets a wavenumber, 2*pi divided by the wavelength, plus the
			// useTypicalWavelength flag; e.g. a wavelength of 0.5 gives 4*pi.
			return AutoScaleCoords.polynomialCoordExpr(pmlfactor, pmlgamma, new SymbolicTensor("2*pi").divideByScalar(typicalWavelength), coordExpr,
					fullCoordExpr, axistype, frame, useTypicalWavelength);
		} else if (VariableDB.ApiRes.logarithmic.name().equals(s_scaling_type)) {
			return AutoScaleCoords.logCoordExpr(pmlfactor, typicalWavelength, pmlgamma, coordExpr, fullCoordExpr, axistype, frame);
		} else if (VariableDB.ApiRes.elliptic.name().equals(s_scaling_type)) {
			return AutoScaleCoords.ellipticCoordExpr(pmlfactor, typicalWavelength, pmlgamma, coordExpr, fullCoordExpr, axistype, frame);
		} else if (VariableDB.ApiRes.rational.name().equals(s_scaling_type)) {
			return AutoScaleCoords.rationalCoordExpr(pmlfactor, typicalWavelength, pmlgamma, coordExpr, fullCoordExpr, axistype, frame);
		} else {
			// Any other stretchingType, including null, ends here.
			throw new IllegalArgumentException("Unknown_scaling_type");
		}

	}

	public String[] getSettingsPropertyNames() {
		return new String[0];
	}

	/**
	 * Geometry and scaling each report one property name, while settings report none.
	 */
	public String[] getGeometryPropertyNames() {
		List names = new ArrayList();
		names.add(VariableDB.ApiRes.ScalingType.name());
		return (String[]) names.toArray(new String[0]);
	}

	public String[] getScalingPropertyNames() {
		List names = new ArrayList();
		names.add(VariableDB.ApiRes.stretchingType.name());
		return (String[]) names.toArray(new String[0]);
	}

	/**
	 * Restricts the wavelengthSource choice to the model's physics interfaces whose app reports a
	 * typical wavelength, listed by tag.
	 */
	private static class WavelengthSourceReference extends ModelEntityReferenceCheck<Physics> {
		public WavelengthSourceReference(Coordsys parent) {
			super(parent, parent.getModel().physics(), VariableDB.ApiRes.wavelengthSource.descr(), null, new String[0]);
		}

		@SuppressWarnings("unchecked")
		public String[] getAllowedValues() {
			if (resolveEntityList() == null)
				return new String[0];

			ArrayList<String> allowedPhysicsTags = new ArrayList<String>();
			Iterator<Physics> i = ((PhysicsList) resolveEntityList()).iterator();
			while (i.hasNext()) {
				Physics phys = i.next();
				if (((BaseApplMode) phys.getApp()).getTypicalWavelength() != null) {
					allowedPhysicsTags.add(phys.tag());
				}
			}
			return allowedPhysicsTags.toArray(new String[0]);
		}
	}

	/**
	 * Binds to the feature, then builds the property tree: stretchingType chooses among the
	 * allowed stretchings, and each choice carries the wavelength source choice, PMLfactor and
	 * PMLgamma; the wavelength source in turn exposes either a typicalWavelength string or a
	 * reference to a physics interface. computeVariable reads these properties back by the same
	 * names.
	 */
	public void initialize(PropFeature feat) {
		this.coordsys = (Coordsys) feat;
		setupProperties(feat);

		String[] allowedStretching = null;
		String[] allowedStretchingDesc = null;
		// Both branches list names and descriptions in the same order, and every name in
		// allowedStretching later gets the shared child properties.
		if (SystemUtil.isDevelop()) {
			allowedStretching = new String[] { VariableDB.ApiRes.polynomial.name(),
					VariableDB.ApiRes.rational.name(), VariableDB.ApiRes.elliptic.name(), VariableDB.ApiRes.logarithmic.name() };
			allowedStretchingDesc = new String[] { VariableDB.ApiRes.polynomial.descr(),
					VariableDB.ApiRes.rational.descr(), VariableDB.ApiRes.elliptic.descr(), VariableDB.ApiRes.logarithmic.descr() };
		} else { // only polynomial and rational stretching outside development builds
			allowedStretching = new String[] { VariableDB.ApiRes.polynomial.name(),
					VariableDB.ApiRes.rational.name() };
			allowedStretchingDesc = new String[] { VariableDB.ApiRes.polynomial.descr(),
					VariableDB.ApiRes.rational.descr() };
		}

		// Rational is the default and appears in both lists, so the default is always a valid
		// choice.
		ChoiceProperty stretchingProp = new ChoiceProperty(VariableDB.ApiRes.stretchingType.name(),
				VariableDB.ApiRes.stretchingType.descr(), VariableDB.ApiRes.rational.name(), allowedStretching,
				allowedStretchingDesc);
		getPropSet().registerProp(stretchingProp);

		// The wavelength source defaults to fromPhysics; computeVariable only reads
		// typicalWavelength when userDefined is chosen.
		ChoiceProperty wlsourceProp = new ChoiceProperty(VariableDB.ApiRes.wavelengthSourceType.name(),
				VariableDB.ApiRes.wavelengthSourceType.descr(), VariableDB.ApiRes.fromPhysics.name(),
				new String[] { VariableDB.ApiRes.fromPhysics.name(), VariableDB.ApiRes.userDefined.name() },
				new String[] { VariableDB.ApiRes.fromPhysics.descr(), VariableDB.ApiRes.userDefined.descr() });

		// One wlsourceProp instance is registered under every stretching, so all choices share the
		// same wavelength-source setting.
		for (String s : allowedStretching) {
			stretchingProp.registerProp(s, wlsourceProp);
		}

		StringProperty whenUserDefinedProp = new StringProperty(VariableDB.ApiVar.typicalWavelength.name(),
				VariableDB.ApiVar.typicalWavelength.descr(), "1");
		// typicalWavelength defaults to "1" and is parsed as an expression in computeVariable.
		wlsourceProp.registerProp(VariableDB.ApiRes.userDefined.name(), whenUserDefinedProp);

		ReferenceProperty whenFromPhysicsProp = new ReferenceProperty(VariableDB.ApiRes.wavelengthSource.name(),
				VariableDB.ApiRes.wavelengthSource.descr(), new WavelengthSourceReference(coordsys));
		wlsourceProp.registerProp(VariableDB.ApiRes.fromPhysics.name(), whenFromPhysicsProp);

		// PMLfactor and PMLgamma default to "1" and, like the wavelength source, are single
		// instances shared across all stretchings.
		StringProperty pmlFactorProp = new StringProperty(VariableDB.ApiVar.PMLfactor.name(),
				VariableDB.ApiVar.PMLfactor.descr(), "1");
		for (String s : allowedStretching) {
			stretchingProp.registerProp(s, pmlFactorProp);
		}

		StringProperty pmlGammaProp = new StringProperty(VariableDB.ApiVar.PMLgamma.name(),
				VariableDB.ApiVar.PMLgamma.descr(), "1");
		for (String s : allowedStretching) {
			stretchingProp.registerProp(s, pmlGammaProp);
		}
	}
}
