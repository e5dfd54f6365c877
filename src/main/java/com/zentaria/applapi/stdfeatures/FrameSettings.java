/*
 * Registers one frame-choice parameter on a ParamRegistry, named by the ResourceDataBase given to
 * the constructor. onStart declares it as a scalar, onUpdate limits it to the spatial, material,
 * mesh and geometry frame types, and onCreate defaults it to the spatial frame. onStop and
 * onRemove do nothing, so the parameter gets no group here.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.ResourceDataBase;

public class FrameSettings implements ApplModeListener
{
    private ResourceDataBase frame;

    public FrameSettings(ResourceDataBase frame)
    {
        this.frame = frame;
    }

    public void onStart(ParamRegistry reg, BaseApplMode appl)
    {
        reg.addScalar(frame.name(), frame.descr());
    }

    public void onUpdate(ParamRegistry reg, BaseApplMode appl)
    {
        // The stored values are frame type names; the second row gives their descriptions in the
        // same order.
        reg.addValidValues2(frame.name(),
                new String[][]
                {
                    { ApiRes.spatialFrame.frameType().name(),
                        ApiRes.materialFrame.frameType().name(),
                        ApiRes.meshFrame.frameType().name(),
                        ApiRes.geometryFrame.frameType().name() },
                    { ApiRes.spatialFrame.descr(),
                            ApiRes.materialFrame.descr(),
                            ApiRes.meshFrame.descr(),
                            ApiRes.geometryFrame.descr() }});
    }

    public void onCreate(ParamRegistry reg, BaseApplMode appl)
    {
        reg.setDefault2(frame.name(), ApiRes.spatialFrame.frameType().name());
    }

    public void onStop(ParamRegistry reg, BaseApplMode appl)
    {
    }

    public void onRemove(ParamRegistry reg, BaseApplMode appl)
    {
    }

}
