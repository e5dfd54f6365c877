// Stand-in for the host program's com.zentaria.model.applapi.IApplField (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.util.license.LicenseType;

import java.util.Set;

/**
 * Descriptor of a dependent-variable field of a physics interface.
 */
public interface IApplField {
    String getApplFieldID();

    boolean isVarDim();

    boolean showFieldName();

    int[] getAllowedDim();

    String makeDefaultFieldName(Set<String> usedNames);

    String[] makeDefaultCompNames(String fieldName, Set<String> usedNames);

    String[] makeNewCompNames(String fieldName, String[] curNames, int n, Set<String> usedNames);

    String getFieldDescr();

    String getNumberOfDescr();

    String getCompDescr();

    String[] getAllowedDimDescrs();

    String getUnitString();

    String checkFieldName(String nameToCheck, String ownTag, IApplMode applMode);

    String checkCompNames(String[] names, String currentTag, IApplMode applMode);

    boolean sensitiveToCoordinateTransform();

    LicenseType[] getVarDimLicenseRequirements();

    String getDefaultFieldName();

    boolean ignoreImaginaryPart(StudyFeature study, PhysicsField pf);
}
