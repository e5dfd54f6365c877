// Stand-in for the host program's com.zentaria.model.applapi.IApplModeCreator (the host is not part of this project).
package com.zentaria.model.applapi;

/**
 * Creates physics interfaces of the types it registers.
 */
public interface IApplModeCreator {
    enum TYPE {
        BUILT_IN
    }

    ApplModeID[] registerApplModeIDs(TYPE type);

    IApplMode create(ApplModeID id);
}
