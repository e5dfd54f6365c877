// Stand-in for the host program's com.zentaria.model.properties.FrameCheck (the host is not part of this project).
package com.zentaria.model.properties;

import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.operations.ReferencePropCheck;

/** The frame a coordinate system is defined on: one of the frame types. */
public class FrameCheck extends ReferencePropCheck {

    public FrameCheck(Coordsys coordsys) {
    }

    @Override
    public String[] getAllowedValues() {
        FrameType[] types = FrameType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].name();
        return names;
    }
}
