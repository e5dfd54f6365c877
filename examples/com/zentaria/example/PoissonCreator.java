package com.zentaria.example;

import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplModeCreator;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.util.license.LicenseType;

/** Registers the id of {@link PoissonMode} with the host and creates the interface for it. */
public class PoissonCreator implements IApplModeCreator {
    /**
     * The key the host looks this creator up by; RunExample.start passes it to
     * ApplModeCreatorManager.create.
     */
    public static final String ID = "PoissonEquation";

    public ApplModeID[] registerApplModeIDs(TYPE type) {
        // One id, offered in 1D, 2D and 3D, with an empty license table.
        return new ApplModeID[] {new ApplModeID(ID, "Poisson_equation", "poi",
                new SDimType[] {SDimType.ONED, SDimType.TWOD, SDimType.THREED}, null, new LicenseType[0][])};
    }

    public IApplMode create(ApplModeID id) {
        // Every id gets a fresh PoissonMode; the id argument is not read.
        return new PoissonMode();
    }
}
