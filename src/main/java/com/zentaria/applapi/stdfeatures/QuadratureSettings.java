/*
 * Registers integration settings. The integration order defaults to "4", and in axisymmetric modes
 * only there is also a boolean option defaulting to "1" whose label names the radial axis. onStop
 * collects the parameter names into the quadratureSettingsGroup panel.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.util.methods.StringUtil;

public class QuadratureSettings implements ApplModeListener {
    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.integrationOrder.name(), ApiRes.integrationOrder.descr());
        if (applmode.getSDimType().isAxi()) {
            // The label text is "Multiply_by_2piR#2π" followed by the text of the radial axis of
            // the selected frame.
            BooleanSpec spc = new BooleanSpec("Multiply_by_2piR#2π"+StringUtil.toText(applmode.getSDim(applmode.getSelectedFrameType()).getRadialAxis()));
            registry.addSpec(ApiRes.axisymmetricQuadrature.name(), spc);
        }
    }

    @Override
    public void onUpdate(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode) {
        registry.setDefault2(ApiRes.integrationOrder.name(), "4");
        if (applmode.getSDimType().isAxi()) {
            registry.setDefault2(ApiRes.axisymmetricQuadrature.name(), "1");  
        }
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
        // The array has 3 slots in axisymmetric modes and 2 otherwise, so quadratureFrame always
        // lands last. Axisymmetric gives [integrationOrder, axisymmetricQuadrature,
        // quadratureFrame]; otherwise the result is [integrationOrder, quadratureFrame].
        String [] names = new String [applmode.getSDimType().isAxi()?3:2];
        names[0] = ApiRes.integrationOrder.name();
        if (applmode.getSDimType().isAxi()) {
            names[1] = ApiRes.axisymmetricQuadrature.name();
        }
        names[names.length-1] = ApiRes.quadratureFrame.name();
        registry.addGroup2(ApiRes.quadratureSettingsGroup.name(), names).asPanel();
    }
}
