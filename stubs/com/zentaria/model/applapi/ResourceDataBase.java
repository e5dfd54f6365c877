// Stand-in for the host program's com.zentaria.model.applapi.ResourceDataBase (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.FrameType;

/** A catalogued resource: its name, description, short name and (for frame resources) frame type. */
public interface ResourceDataBase {
    String name();
    String descr();
    String shortName();

    default FrameType frameType() {
        return null;
    }
}
