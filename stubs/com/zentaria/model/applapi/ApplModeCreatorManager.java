// Stand-in for the host program's com.zentaria.model.applapi.ApplModeCreatorManager (the host is not part of this project).
package com.zentaria.model.applapi;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /** The registered id of the given name with its creator, or null. */
    private static Map.Entry<IApplModeCreator, ApplModeID> find(String id) {
        for (IApplModeCreator creator : creators) {
            for (IApplModeCreator.TYPE type : IApplModeCreator.TYPE.values()) {
                ApplModeID[] ids = creator.registerApplModeIDs(type);
                if (ids != null) {
                    for (ApplModeID applID : ids) {
                        if (applID.getID().equals(id)) {
                            return new AbstractMap.SimpleEntry<>(creator, applID);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The registered id of the given name, or null. */
    public static ApplModeID getApplID(String id) {
        Map.Entry<IApplModeCreator, ApplModeID> found = find(id);
        return found != null ? found.getValue() : null;
    }

    /** Creates a new physics interface of the given id through its creator. */
    public static IApplMode create(String id) {
        Map.Entry<IApplModeCreator, ApplModeID> found = find(id);
        if (found == null) {
            throw new UnknownFeatureException("Unknown_physics_interface_X#" + id);
        }
        IApplMode mode = found.getKey().create(found.getValue());
        mode.setApplModeID(found.getValue());
        return mode;
    }
}
