// Stand-in for the host program's com.zentaria.model.applapi.ApplModeCreatorManager (the host is not part of this project).
package com.zentaria.model.applapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered physics-interface creators and creates interfaces by id through them.
 */
public class ApplModeCreatorManager {
    private static final List<IApplModeCreator> creators = new ArrayList<>();

    public static void register(IApplModeCreator creator) {
        if (!creators.contains(creator)) {
            creators.add(creator);
        }
    }

    public static void unregister(IApplModeCreator creator) {
        creators.remove(creator);
    }

    /** The registered id of the given name, or null. */
    public static ApplModeID getApplID(String id) {
        for (IApplModeCreator creator : creators) {
            for (IApplModeCreator.TYPE type : IApplModeCreator.TYPE.values()) {
                ApplModeID[] ids = creator.registerApplModeIDs(type);
                if (ids != null) {
                    for (ApplModeID applID : ids) {
                        if (applID.getID().equals(id)) {
                            return applID;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Creates a new physics interface of the given id through its creator. */
    public static IApplMode create(String id) {
        for (IApplModeCreator creator : creators) {
            for (IApplModeCreator.TYPE type : IApplModeCreator.TYPE.values()) {
                ApplModeID[] ids = creator.registerApplModeIDs(type);
                if (ids != null) {
                    for (ApplModeID applID : ids) {
                        if (applID.getID().equals(id)) {
                            IApplMode mode = creator.create(applID);
                            mode.setApplModeID(applID);
                            return mode;
                        }
                    }
                }
            }
        }
        throw new UnknownFeatureException("Unknown_physics_interface_X#" + id);
    }
}
