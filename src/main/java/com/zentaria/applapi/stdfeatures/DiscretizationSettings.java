/*
 * Declares a feature's discretization parameters: shape function type, element order and frame.
 * The type takes its choices from the injected provider, while the order's choices and default are
 * computed from the feature through LevelValidValues and DynamicDefaultLevel. The order drop-down
 * is bound to the type parameter. The allowed frames depend on allFrames, and the frame selector
 * sits in its own panel whose activation is governed by a frame consistency activator.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.util.FrameConsistencyActivator;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IValidValueProvider;
import com.zentaria.model.internal.FrameType;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;

public class DiscretizationSettings implements ApplModeListener {

    private   IValidValueProvider   shapeFunctionProvider;
    /**
     * When true, all four frame types are offered; when false, only material and spatial.
     */
    private boolean allFrames;

    /**
     * Sets whether the shape function type's section label is enabled in onStop.
     */
    private final boolean annotated;

    public DiscretizationSettings(IValidValueProvider shapeFunctionProvider, boolean allFrames, boolean annotated) {
        this.shapeFunctionProvider = shapeFunctionProvider;
        this.allFrames = allFrames;
        this.annotated = annotated;
    }

    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.shapeFunctionType.name(), ApiRes.shapeFunctionType.descr());
        // Binds the order drop-down to the shapeFunctionType parameter, so the order entry is
        // linked to the chosen type.
        registry.addScalar(ApiRes.order.name(), ApiRes.order.descr()).annotate().asDropDown().bind(PropAnnotationInfo.EditFieldInfo.ExtraBindingType.PARAMETER,ApiRes.shapeFunctionType.name());
        registry.addScalar(ApiRes.frame.name(), ApiRes.frame.descr());
    }

    @Override
    public void onUpdate(ParamRegistry registry, BaseApplMode applmode) {
        registry.addValidValueProviders2(ApiRes.shapeFunctionType.name(), shapeFunctionProvider);
        registry.addValidValueProviders2(ApiRes.order.name(), new LevelValidValues());
        if (allFrames) { 
            registry.addValidValues2(ApiRes.frame.name(), new String [][] {{FrameType.geometry.name(),FrameType.mesh.name(),FrameType.material.name(),FrameType.spatial.name()},
                    {FrameType.geometry.descr(),FrameType.mesh.descr(),FrameType.material.descr(),FrameType.spatial.descr()}});
        } else {
            registry.addValidValues2(ApiRes.frame.name(), new String [][] { 
                    {FrameType.material.name(),FrameType.spatial.name()},
                    {FrameType.material.descr(), FrameType.spatial.descr()}});
        }
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode) {
        registry.setDefault2(ApiRes.shapeFunctionType.name(), ApiRes.shlag.name());
        registry.setDefault2(ApiRes.order.name(), "2");
        // A static default of "2" is set first. A dynamic default then computes the level from the
        // feature's shape function.
        registry.setDynamicDefault2(ApiRes.order.name(), new DynamicDefaultLevel());
        // The default frame comes from the application mode and does not depend on allFrames.
        registry.setDefault2(ApiRes.frame.name(), applmode.getDefaultFrameType().name());
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
        registry.addToGroup(ApiRes.Discretization.descr(), ApiRes.shapeFunctionType.name()).asSection().annotate().asLabel().setEnabled(annotated);
        registry.addToGroup(ApiRes.Discretization.descr(), ApiRes.order.name());
        // The frame parameter gets its own panel group, named frame plus "_group", which the
        // activator in onRemove targets by that name; the panel is then nested in the
        // Discretization group.
        registry.addGroup2(ApiRes.frame.name()+"_group",new String [] {ApiRes.frame.name()}).asPanel();
        registry.addToGroup(ApiRes.Discretization.descr(),ApiRes.frame.name()+"_group");
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
        registry.setActivator(applmode, ApiRes.frame.name()+"_group" ,new FrameConsistencyActivator(true), false);
    }
}
