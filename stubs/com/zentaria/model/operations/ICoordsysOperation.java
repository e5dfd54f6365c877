// Stand-in for the host program's com.zentaria.model.operations.ICoordsysOperation (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.events.PropertyEvent;
import com.zentaria.util.license.LicenseType;

/** The operation behind a coordinate system node, as the host drives it. */
public interface ICoordsysOperation extends IOperation {
    CoordsysID getCoordsysID();

    String getShortName();

    boolean hasSelection();

    String[] getSettingsPropertyNames();

    String[] getGeometryPropertyNames();

    String[] getScalingPropertyNames();

    void postCreateInit();

    /** Adds what the operation contributes to the model for the missing items; returns the licences it needs. */
    LicenseType[][] multiphysics(StudyFeature feature, ModelEntity entity, EVAL[] missing);

    LicenseType[][] getLicenseRequirements(boolean checkAll);

    /** Whether the system's base vectors are orthonormal (the inverse transform is the transpose). */
    boolean isOrthonormal();

    void addEventHandlers(ModelEventManager mgr, PropFeature subFeature);

    void handleEvent(PropertyEvent event, PropFeature subFeature);
}
