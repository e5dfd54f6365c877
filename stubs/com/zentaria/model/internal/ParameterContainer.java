// Stand-in for the host program's com.zentaria.model.internal.ParameterContainer (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.param.ParamSpec;

/** An object holding named parameter values against the parameter specs of its interface. */
public interface ParameterContainer {
    ParamValue getParamValue(String name);

    ParamSpec getSpec(String name);

    boolean hasParam(String name);

    String getString(String name);
}
