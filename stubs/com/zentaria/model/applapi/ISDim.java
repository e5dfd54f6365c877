// Stand-in for the host program's com.zentaria.model.applapi.ISDim (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.FrameType;

/**
 * A spatial dimension (frame) of a physics feature.
 */
public interface ISDim {
    int getNSDims();

    String getRadialAxis();

    FrameType getFrameType();

    boolean isMovingFrame();

    String getMeshTime();

    String getMatchTag();

    ISDim setMatchTag(String match);

    /** Whether the frame no longer exists in the model. */
    boolean isInvalid();

    String[] getCoordNames();

    String getCoordsysTag();

    boolean isDefinedOnFrameType(FrameType ft);
}
