/*
 * Pins an application feature to the spatial frame; both constructors pass their arguments
 * unchanged to ApplFeatureBase and add no state of their own.
 */
package com.zentaria.applapi;

import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.util.exceptions.FlException;

/**
 *
 * A feature whose frame type is the spatial frame
 * 
 */
public abstract class SpatialFrameVariable extends ApplFeatureBase
{
    public SpatialFrameVariable(ResourceDataBase rdataBase, BaseApplMode parentMode) {
        super(rdataBase, parentMode);
    }

    public SpatialFrameVariable(String tag, String label,
            String moduleXN, BaseApplMode parentMode) throws FlException {
        super(tag, label, moduleXN, parentMode);
    }

    @Override
    public FrameType getFrameType(BaseApplMode appl)
    {
        // The appl argument is not consulted, so every subclass reports the spatial frame for any
        // mode unless it overrides this method.
        return FrameType.spatial;
    }
}
