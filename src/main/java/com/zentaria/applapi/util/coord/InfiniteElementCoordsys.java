/*
 * Defines the coordinate system for infinite element domains, which rewrites coordinates through a
 * scaling expression built from a pole and a width. initialize registers both as length-restricted
 * string properties; computeVariable reads them back from coordsys and hands them, with the
 * coordinate tensors, to AutoScaleCoords. getSelection removes the domains claimed by other active
 * infinite element systems. getLicenseRequirements walks the active physics and their nested
 * features that overlap this selection, collecting license types and throwing when a license
 * cannot be obtained.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.operations.CoordsysID;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitRestriction;
import com.zentaria.util.exceptions.LicenseException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseEntry;
import com.zentaria.util.license.LicenseInfo;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/*
 * This class handles the Infinite Element Domain coordinate system.
 */
public class InfiniteElementCoordsys extends ScalingCoordsys implements CoordsysVariables {

    public InfiniteElementCoordsys (String identifier) {
        super(identifier);
    }

    @Override
    public String getShortName() {
        // Short identifier of this system type.
        return "ie";
    }

    @Override
    protected Selection createSelection() {
        // The domain is taken directly from the coordinate system's own selection.
        return coordsys.selection();
    }

    @Override
    protected void initForFeature(StudyFeature feat) {
        // The geometry scale variable is defined first, and scaling for the study feature is
        // applied after it.
        AutoScaleCoords.defineGeomScaleVariable(coordsys, this);
        AutoScaleCoords.applyScaling(coordsys, this, feat);
    }

    /**
     * Returns one row of license types per license entry collected. An inactive system yields an
     * empty array unless skipActive is true.
     */
    @Override
    public LicenseType[][] getLicenseRequirements(boolean skipActive) {

        // Check that coordsys is active (maybe the active field in the tree form needs to be inspected)
        if (!skipActive &&
            !coordsys.isActive()) {

            return new LicenseType[0][];
        }

        ArrayList<LicenseEntry>
            optionalLicenses   = new ArrayList<LicenseEntry>();
        ArrayList<LicenseInfo>
            featureLicenses    = new ArrayList<LicenseInfo>();
        List<LicenseType[]>
            requiredLicenses   = new ArrayList<LicenseType[]>();

        // Check required which physics are active (and not global selection) for this selection
        for (Physics phys : coordsys.getModel().physics()) {

            // See if physics is active, not global and overlaps this selection
            if (phys.isActive()                                      &&
                !phys.selection().isGlobal()                         &&
                !phys.selection().intersection(coordsys.selection()).isEmpty()) {

                // Obtain the licenses that allow infinite elements
                if (phys.getApp().allowsIEsForLicenses(optionalLicenses)) {

                    // Each optional license entry adds its types as a separate row, but only once
                    // the checker accepts the whole list.
                    if (LicenseChecker.checkLicenses(optionalLicenses)) {

                        for (LicenseEntry licensesForPart : optionalLicenses) {

                            requiredLicenses.add(licensesForPart.getLicenseTypes());
                        }

                        // Now check possible local features
                        Stack<PhysicsFeature>
                            stack                 = new Stack<PhysicsFeature>();

                        // Depth-first walk over the physics feature tree using an explicit stack.
                        stack.addAll(phys.feature().getList().values());

                        while (!stack.empty()) {

                            PhysicsFeature
                                nextStackFeature  = stack.pop();

                            // Children are pushed before the current feature is tested, so
                            // features below an inactive or non-overlapping parent are still
                            // visited.
                            stack.addAll(nextStackFeature.feature().getList().values());

                            if (nextStackFeature.isActive()                                      &&
                                !nextStackFeature.selection().isGlobal()                         &&
                                !nextStackFeature.selection().intersection(coordsys.selection()).isEmpty()) {

                                // Obtain the licenses that allow infinite elements
                                ApplFeatureBase
                                    applFeature = (ApplFeatureBase)nextStackFeature.getApplfeature();

                                // Any active feature that overlaps this selection and cannot
                                // collect or obtain its licenses aborts the whole request with a
                                // LicenseException.
                                if (applFeature.collectOptionalLicenses(nextStackFeature, featureLicenses)) {

                                    if (LicenseChecker.checkLicenses(featureLicenses)) {

                                        for (LicenseInfo licensesForPart : featureLicenses) {

                                            requiredLicenses.add(licensesForPart.getLicenseTypes());
                                        }
                                    }
                                    else {

                                        // The message key is built by appending the lower-cased
                                        // localized name after the '#' marker.
                                        throw new LicenseException("Could_not_obtain_license_for#" +
                                                                   FlLocale.getString("Infinite_elements").toLowerCase(FlLocale.getLocale()),
                                                                   new String[0], null);
                                    }
                                }
                                else {

                                    throw new LicenseException("Could_not_obtain_license_for#" +
                                                               FlLocale.getString("Infinite_elements").toLowerCase(FlLocale.getLocale()),
                                                               new String[0], null);
                                }

                            }
                        }
                    }
                    else {

                        throw new LicenseException("Could_not_obtain_license_for#" +
                                                   FlLocale.getString("Infinite_elements").toLowerCase(FlLocale.getLocale()),
                                                   new String[0], null);
                    }
                }
                else {

                    // A physics interface that overlaps this selection but does not allow infinite
                    // elements for the listed licenses also aborts with the same exception.
                    throw new LicenseException("Could_not_obtain_license_for#" +
                                               FlLocale.getString("Infinite_elements").toLowerCase(FlLocale.getLocale()),
                                               new String[0], null);
                }
            }
        }

        // Empty when no active physics with a non-global selection overlaps this system.
        return requiredLicenses.toArray(new LicenseType[0][]);
    }

    @Override
    protected SymbolicTensor mapVariable(VariableBundle vars) {
        // vars is not consulted; the result is always the coord variable resolved for this
        // coordinate system.
        return getVariableFor(VariableDB.ApiVar.coord, coordsys);
    }

    /**
     * Starts from every entity of the selection's kind, not from feat's own selection, and
     * subtracts each other active infinite element system. For example, with domains 1 to 4 and
     * another active system on domain 3, the result is 1, 2 and 4.
     */
    public Selection getSelection(SelectionEntity feat, StudyFeature sfeat) {
        // Remove the selections of other active infinite element systems
        Selection noSel = SelectionUtils.emptyCopy(feat.selection());
        Selection sel = noSel.all();
        for (PropFeature feature : feat.getModel().coordSystem()) {

            // feat is excluded by reference, so only other systems are removed.
            if (feature.isActive() &&
                feature != feat    &&
                feature.getOperationID().equals(CoordsysID.InfiniteElement.name())) {

                sel = sel.difference(feature.selection());
            }
        }
        return sel;
    }

    public SymbolicTensor computeVariable(SelectionEntity feat, StudyFeature sfeat, SymbolicTensor x_,
                                          SymbolicTensor y_, SymbolicTensor z_, SymbolicTensor spatialR_, Selection sel) {

        // Pole and width are stored as expression strings, and each is wrapped as a scalar tensor
        // before being passed to the coordinate expression.
        SymbolicTensor
            pole      = new SymbolicTensor(coordsys.getString(VariableDB.ApiVar.pole.name())),
            width     = new SymbolicTensor(coordsys.getString(VariableDB.ApiVar.width.name())),

            coordWrap = AutoScaleCoords.infiniteElementCoordExpr(pole, width, x_, y_, z_, spatialR_);

        return coordWrap;
    }

    /**
     * No settings properties are shown for this system.
     */
    @Override
    public String[] getSettingsPropertyNames() {
        return new String[] {};
    }

    /**
     * The geometry section lists only the scaling type.
     */
    @Override
    public String[] getGeometryPropertyNames() {
        List<String>
            names = new ArrayList<String>();

        names.add(VariableDB.ApiRes.ScalingType.name());

        return names.toArray(new String[0]);
    }

    /**
     * The scaling section lists width first, then pole.
     */
    @Override
    public String[] getScalingPropertyNames() {
        List<String>
            names = new ArrayList<String>();

        names.add(VariableDB.ApiVar.width.name());
        names.add(VariableDB.ApiVar.pole.name());

        return names.toArray(new String[0]);
    }

    /**
     * super.initialize is not called; this method sets coordsys and registers its own properties.
     */
    @Override
    public void initialize(PropFeature feat) {
        // feat must be a Coordsys, or this cast throws ClassCastException. The field is assigned
        // first because the property setup and the converter lookup below read it.
        coordsys = (Coordsys)feat;

        // Register proxy properties using predefined names
        setupProperties(feat);

        // Register specific properties
        IUnitConverter
            converter   = coordsys.getConverter();
        // Both width and pole are restricted to the length dimension, using the model's unit
        // converter.
        UnitRestriction
            urLength    = new UnitRestriction(PhysicalQuantityID.LENGTH.dimension(), converter , coordsys);
        StringProp
            prop        = null;
        String
            geomChar    = VariableDB.ApiVar.dGeomChar.name();

        // Width defaults to an expression 1e3 times the geometry characteristic variable. For
        // instance, if that variable's value is 0.5, the default width evaluates to 500.
        prop = new StringProp(VariableDB.ApiVar.width.name(),
                                    VariableDB.ApiVar.width.descr(),
                                    "1e3*" + geomChar,
                                    urLength);
        getPropSet().registerProp(prop);

        // Pole defaults to the geometry characteristic variable itself.
        prop = new StringProp(VariableDB.ApiVar.pole.name(),
                                    VariableDB.ApiVar.pole.descr(),
                                    geomChar,
                                    urLength);

        getPropSet().registerProp(prop);
    }
}
