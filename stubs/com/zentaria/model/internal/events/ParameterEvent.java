// Stand-in for the host program's com.zentaria.model.internal.events.ParameterEvent (the host is not part of this project).
package com.zentaria.model.internal.events;

import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ModelEntity;

/** A parameter of a feature or property set to a new value. */
public class ParameterEvent {
    private final ModelEntity object;
    private final String parameterName;
    private final ParamValue oldValue;
    private final ParamValue newValue;
    private final String tag;

    public ParameterEvent(ModelEntity object, String parameterName, ParamValue oldValue, ParamValue newValue, String tag,
            ModelEventManager eventManager) {
        this.object = object;
        this.parameterName = parameterName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.tag = tag;
    }

    public ModelEntity getObject() {
        return object;
    }

    public String getParameterName() {
        return parameterName;
    }

    public ParamValue getOldValue() {
        return oldValue;
    }

    public ParamValue getNewValue() {
        return newValue;
    }

    public String getTag() {
        return tag;
    }
}
